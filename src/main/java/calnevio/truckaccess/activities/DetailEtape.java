/*
 * Drives the detail screen for one etape, which may group several sub-etapes, from loading to
 * closing. loadEtape takes the etape from the intent or the local database and shows either one
 * form per sub-etape or a planning view. onEtapeChanged then rebuilds the phone and map buttons,
 * the form values, the counters and the status buttons. The start, end and close buttons run a
 * chain: confirm dialog, optional NFC or barcode scan, optional scenario dialog, status change at
 * 2, 3 or 4. Every change is written back to resultIntent and to the activity's own intent, so
 * that the reload in onActivityResult reads the latest etape. When launched with a StepPhase,
 * advanceStep finishes the activity once that phase completes.
 */
package calnevio.truckaccess.activities;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.DangerousGoodsAdapter;
import calnevio.truckaccess.lists.GoodsAdapter;
import calnevio.truckaccess.lists.IndicationAdapter;
import calnevio.truckaccess.lists.PlanningView;
import calnevio.truckaccess.model.Address;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Event;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.model.StringResolver;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.FileOpener;
import calnevio.truckaccess.tools.FilterEvaluator;
import calnevio.truckaccess.tools.JsonUtils;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.MissionIconMapper;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.RuleConfig;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.ScenarioDialogActivity;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailEtape extends EtapeActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Fixed action buttons for photo, barcode, signature and events. setupActionButtons hides each
     * one unless the rule config enables it or its list variant.
     */
    View photoButton, codeBarreButton, signatureButton, evtButton;
    FlexboxLayout customEventLayout;
    /**
     * Views built from the configured event buttons. It stays null when the etape is closed or
     * deleted, so updateStatusButtons checks for null before disabling them.
     */
    List<View> actionViews;

    View cloturerButton, debutButton, finButton;
    View affecteButton;
    View infosButton, adrButton, marchButton;
    View telButton, planButton;
    TextView quantitesText;
    TextView noControlTitle, noControlTitle2, noControlMessage;
    TextView marchCountText, infosCountText, adrCountText, photoCountText, signatureCountText, cbCountText, evtCountText;
    TextView debutText, finText, cloturerText;

    ImageView debutIcon, finIcon, cloturerIcon;
    ImageView finExclamationIcon;
    ImageView debutExclamationIcon;
    ImageView chargLivrIcon;

    /**
     * Receives NFC tag reads from onNewIntent as a Pair of hex tag id and decoded text. It is set
     * by setHandler, and reads are dropped while it is null.
     */
    private Handler handler;
    /**
     * Created lazily in onResume through initNfc. It stays null on devices without NFC, and every
     * NFC call checks it first.
     */
    private NfcAdapter nfcAdapter;
    private IntentFilter[] nfcIntentFilters;
    private String[][] nfcTechLists;
    private PendingIntent nfcPendingIntent;

    FrameLayout detailFrame;
    ScrollView detailScroll;
    PlanningView planningView;

    LinearLayout photoCbLayout;

    Intent resultIntent;

    RuleConfig etapeModel;

    /**
     * The part of the step flow the activity was launched for. The constructor ignores its key
     * argument, so only the constant identity matters.
     */
    public enum StepPhase {
        NONE("NONE"),
        START("START"),
        END("END");
        StepPhase(String key){}
    }
    /**
     * Read in loadEtape from the extra ETAPE_LAUNCH_FROM_PLANNING, and null when that extra is
     * missing. advanceStep acts only when its phase argument equals this value, and in
     * GroupDebutFin mode a validated START moves it to END.
     */
    private StepPhase launchPhase = StepPhase.NONE;

    /**
     * One inflater per displayed sub-etape, in the same order as the sub-etapes. onEtapeChanged
     * binds form i to sub-etape i, so this list must stay aligned with getSubEtape indices.
     */
    private ArrayList<LayoutInflater2> etapeForms = new ArrayList<>();

    /**
     * Set to true only once the user confirms the second end-of-scenario dialog in
     * confirmScenarioEnd.
     */
    private boolean confirmationAccepted = false;
    /**
     * Reassigned on every loadEtape from the modeEnLigne extra, with false as the default. When
     * true, onClick ignores all button presses and updateDriverControl shows the online variant of
     * the blocking message.
     */
    private boolean onlineMode = false;
    /**
     * Set only when the cannotExploitModeFirstOnly extra is present, so a later loadEtape without
     * that extra keeps the previous value. When true, actions are blocked and the planning view is
     * put in its cannot-exploit mode.
     */
    private boolean cannotExploitMode = false;
    private boolean popupInfoAuto = true;

    /**
     * Copied from the forceIsFromMassification extra and sent back to the caller in every result
     * intent.
     */
    private boolean forceFromMassification = false;

    /**
     * Completes a phase without cancelling it. In GroupDebutFin mode a completed START does not
     * finish the activity but switches launchPhase to END.
     */
    private void completeStep(StepPhase phase) {
        advanceStep(phase, false);
    }

    /**
     * Ends the launched flow when phase matches launchPhase. A null or different launchPhase makes
     * this a no-op. A cancelled START skips the GroupDebutFin continuation, so it finishes right
     * away. Both START paths return the etape as RESULT_OK before finishing. Example: launched
     * with END, a call with START does nothing, while a call with END finishes.
     */
    private void advanceStep(StepPhase phase, boolean cancelled) {
        if(launchPhase == null || launchPhase != phase) {
            return;
        }

        // In GroupDebutFin mode, a validated START goes on with the END step
        if(etapeModel.getClotureType() == RuleConfig.ClotureType.GroupDebutFin
                && phase == StepPhase.START && !cancelled) {
            // Keeps the activity open, so the END dialogs that onStartValidated already started
            // via endStep can later call completeStep(END) and finish it.
            launchPhase = StepPhase.END;
            return;
        }

        // Only START writes the etape into the result here. END results were already set by
        // prepareResult during onEndValidated.
        if(StepPhase.START == phase) {
            resultIntent.putExtra("ETAPE", etape);
            setResult(RESULT_OK, resultIntent);
        }

        // finish the activity
        finishWithAnimation();
    }

    /**
     * Builds, but does not create on disk, a timestamped media file path in the
     * TruckAccess/TruckAccessImg folder under external storage. The folder is created if needed.
     * Type 1 gives a .jpg, 2 a .mp4 and 3 a .png. Any other type, or a folder that cannot be
     * created, returns null.
     */
    public static File createMediaFile(int type){

        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "TruckAccess/", "TruckAccessImg");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }


        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name ends with the stored USER_ID and USER_CORRESP joined by an underscore. For type
        // 1 the name is IMG_, the yyyyMMdd_HHmmss stamp, an underscore, that user part, and .jpg.
        String userInfos = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID") + "_" +
                PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_CORRESP");

        File mediaFile;
        if (type == 1) {
            mediaFile = new File(folder.getPath() + File.separator
                    + "IMG_" + timeStamp + "_" + userInfos + ".jpg");
        } else if(type == 2) {
            mediaFile = new File(folder.getPath() + File.separator
                    + "VID_" + timeStamp + "_" + userInfos + ".mp4");
        } else if(type == 3) {
            mediaFile = new File(folder.getPath() + File.separator
                    + "IMG_" + timeStamp + "_" + userInfos + ".png");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Publishes the current etape to the caller, and mirrors it into this activity's own launching
     * intent. onActivityResult reloads the etape with loadEtape(getIntent(), false), so the intent
     * must carry the latest etape, or later edits would be lost on reload.
     */
    public void prepareResult() {
        resultIntent = new Intent();
        resultIntent.putExtra("ETAPE", etape);
        resultIntent.putExtra("forceIsFromMassification", forceFromMassification);

        // Updates the bundle extra and the direct ETAPE extra in the same way loadEtape reads
        // them: bundle first, then ETAPE, which overrides.
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("bundle")) {
                Bundle bundle = intent.getBundleExtra("bundle");
                bundle.putParcelable("ETAPE", etape);
            }
            if(intent.hasExtra("ETAPE"))
                intent.putExtra("ETAPE", etape);

            setIntent(intent);
        }

        // applyToAll is inherited. When it is set, the caller is also asked to refresh its
        // planning.
        if(applyToAll)
            resultIntent.putExtra("refreshPlanning", true);

        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Runs when a scenario is saved and completes whatever phase the activity was launched for.
     * With launchPhase NONE the guard in advanceStep passes, so the activity finishes. With null
     * it does not.
     */
    @Override
    protected void onScenarioSaved() {
        completeStep(launchPhase);
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Decodes an NDEF text record. In the standard text layout, bit 7 of the status byte selects
     * UTF-16 over UTF-8, and the low 6 bits give the length of the language code that follows. The
     * text starts after that code. Any decoding failure, including a payload too short for its
     * declared language length, returns null.
     */
    private String readNdefText(NdefRecord record) {

        byte[] payload = record.getPayload();

        // Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

        // Get the Text
        String res = null;
        try {
            // Get the Language Code
            int languageCodeLength = payload[0] & 0x3F;
            // Example: a status byte of 2 means UTF-8 with a two-byte language code, so the text
            // starts at offset 3 and runs for payload.length - 3 bytes.
            res = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }
        catch (Exception e) {
        }

        return res;
    }

    /**
     * Turns bytes into uppercase hex, two characters per byte, with no separators. Masking each
     * nibble with 0xf also handles negative bytes: the byte -1 gives FF, and the bytes 0x04 and
     * 0xA1 give 04A1.
     */
    private String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        String[] hexArray = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        for(byte b : in) {
            b = (byte) (b & 0xff);
            builder.append(hexArray[((b >> 4)&0xf)]);
            builder.append(hexArray[b&0xf]);
        }
        return builder.toString();
    }

    /**
     * Receives both NFC tag dispatches and fresh launches of this single-top activity. Tags with
     * NDEF messages are forwarded to the handler, and any other intent is treated as a new etape
     * to display.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag is the same for every record, so the hex id built below repeats across records
        // of one read.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if(rawMsgs != null) {
            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }

            // One handler message is sent per record of every message, so a tag holding two text
            // records produces two Pair(tagId, text) deliveries.
            if (msgs.length > 0) {
                for (int i = 0; i < rawMsgs.length; i++) {
                    for (NdefRecord record : ((NdefMessage) rawMsgs[i]).getRecords()) {
                        String code = readNdefText(record);
                        String tagId = bytesToHex(tag.getId());
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.obj = new Pair<>(tagId, code);
                            // dispatchMessage runs the handler callback immediately on this thread
                            // instead of queueing it, so the reader sees the tag before
                            // onNewIntent returns.
                            handler.dispatchMessage(msg);
                        }
                    }
                }
            }
        }
        else {
            // Uses goMassification true, so a START or END launch phase can trigger its step flow
            // again. launchPhase itself is still read from getIntent(), not from this intent.
            loadEtape(intent, true);
        }
    }

    /**
     * Binds every view, wires listeners, loads the rule config and the etape, then builds the
     * action strip. The order matters: etapeModel must exist before loadEtape, because loadEtape
     * calls etapeModel.setRecord.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_etape);

        // Created early so that code paths reached before the first prepareResult can still write
        // into it.
        resultIntent = new Intent();

        detailFrame = (FrameLayout)findViewById(R.id.detailFrameLayout);
        detailScroll = (ScrollView)findViewById(R.id.detailScrollView);
        planningView = (PlanningView)findViewById(R.id.detailPlanningView);

        photoButton = findViewById(R.id.detBtPhoto);
        codeBarreButton = findViewById(R.id.detBtCodeBarre);
        signatureButton = findViewById(R.id.detBtSignature);
        evtButton = findViewById(R.id.detBtEvt);

        telButton = findViewById(R.id.detBtTel);
        planButton = findViewById(R.id.detBtPlan);

        cloturerButton = findViewById(R.id.detBtCloturer);
        debutButton = findViewById(R.id.detBtDebut);
        finButton = findViewById(R.id.detBtFin);

        debutText = (TextView)findViewById(R.id.detBtDebutText);
        finText = (TextView)findViewById(R.id.detBtFinText);
        cloturerText = (TextView)findViewById(R.id.detBtCloturerText);

        debutIcon = (ImageView)findViewById(R.id.detBtDebutImage);
        finIcon = (ImageView)findViewById(R.id.detBtFinImage);
        cloturerIcon = (ImageView)findViewById(R.id.detBtCloturerImage);

        affecteButton = (Button)findViewById(R.id.detBtAffecte);
        quantitesText = (TextView)findViewById(R.id.quantitesTextView);
        noControlTitle = (TextView)findViewById(R.id.noControlTitle);
        noControlTitle2 = (TextView)findViewById(R.id.noControlTitle2);
        noControlMessage = (TextView)findViewById(R.id.noControlMessage);
        chargLivrIcon = (ImageView) findViewById(R.id.navbarIconChargLivr);
        photoCbLayout = (LinearLayout) findViewById(R.id.layPhotoCb);
        customEventLayout = (FlexboxLayout) findViewById(R.id.customEventLay);

        marchCountText = (TextView) findViewById(R.id.indicateurMarchCount);
        infosCountText = (TextView) findViewById(R.id.indicateurInfosCount);
        adrCountText = (TextView) findViewById(R.id.indicateurAdrCount);
        photoCountText = (TextView) findViewById(R.id.indicateurPhotoCount);
        signatureCountText = (TextView) findViewById(R.id.indicateurSignatureCount);
        cbCountText = (TextView) findViewById(R.id.indicateurCBCount);
        evtCountText = (TextView) findViewById(R.id.indicateurEvtCount);

        finExclamationIcon = (ImageView) findViewById(R.id.detBtFinImageExclamation);
        debutExclamationIcon = (ImageView) findViewById(R.id.detBtDebutImageExclamation);

        infosButton = findViewById(R.id.detBtInfos);
        adrButton = findViewById(R.id.detBtAdr);
        marchButton = findViewById(R.id.detBtMarch);

        View pleinEcranButton = findViewById(R.id.layoutPleinEcranMarchandises);

        photoButton.setOnClickListener(this);
        codeBarreButton.setOnClickListener(this);
        signatureButton.setOnClickListener(this);

        affecteButton.setOnClickListener(this);
        evtButton.setOnClickListener(this);
        pleinEcranButton.setOnClickListener(this);

        // Start, end and close share buttonClickListener, which disables the pressed button before
        // acting. Each dialog path re-enables it when the user answers or cancels.
        debutButton.setOnClickListener(buttonClickListener);
        finButton.setOnClickListener(buttonClickListener);
        cloturerButton.setOnClickListener(buttonClickListener);

        infosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfos();
            }
        });
        adrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDangerousGoods();
            }
        });
        marchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarchandises();
            }
        });

        // charge la config des boutons
        etapeModel = ModelManager.loadModelConfig(getApplicationContext(), ModelManager.ModelType.fromKey("MODELE_ETAPE"));
        // The return below guards against a missing etape. loadEtape has already called finish in
        // that case.
        loadEtape(getIntent(), true);
        if(etape == null)
            return;

        // Clears the layout so the four fixed buttons come first, at indices 0 to 3.
        // setupActionButtons then appends the configured event buttons, and orderCustomEvents
        // reorders from index 4.
        customEventLayout.removeAllViewsInLayout();

        addCustomEventView(affecteButton);
        addCustomEventView(debutButton);
        addCustomEventView(finButton);
        addCustomEventView(cloturerButton);

        // Must run before orderCustomEvents, because orderCustomEvents finds custom buttons by the
        // evt tag set here.
        setupActionButtons();
        orderCustomEvents();

        AppConfig config = AppConfig.getInstance();
        // When popupInfoAuto is enabled and the etape has documents or memos, the info dialog
        // opens as soon as the screen is built.
        popupInfoAuto = config.getBoolean("popupInfoAuto");
        if (popupInfoAuto) {
            if (etape.getDocumentsAndMemos().size() > 0)
            {
                showInfos();
            }
        }
    }

    /**
     * Prepares foreground NFC dispatch. The pending intent reopens this same activity class as
     * single top, so tag reads arrive in onNewIntent on the current instance. Matching is on any
     * NDEF MIME type, with NfcF as the tech list. Any failure is printed and leaves nfcAdapter as
     * it was.
     */
    private void initNfc() {
        try
        {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null)
            {
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                try {
                    ndef.addDataType("*/*");    /* Handles all MIME based dispatches. */
                }
                catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }
                nfcIntentFilters = new IntentFilter[]{
                        ndef,
                };

                nfcTechLists = new String[][]{ new String[]{NfcF.class.getName()} };
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off foreground dispatch when the screen leaves the foreground. It pairs with onResume,
     * which turns it back on.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Retries initNfc on each resume while the adapter is still null, then enables dispatch with
     * the filters built there.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(nfcAdapter == null)
            initNfc();

        if(nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
    }

    /**
     * Blocks the action strip when the etape belongs to another driver, or when cannot-exploit
     * mode is set. It hides customEventLayout, shows the layAffecteAutre overlay with a matching
     * message, and disables photo, barcode, signature and event buttons. Otherwise the overlay is
     * hidden. Buttons disabled here are not re-enabled in this method.
     */
    private void updateDriverControl() {
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();

        String userCorresp = PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_CORRESP");
        // The logged-in user's USER_CORRESP is compared with the etape's ET_CHAUFFEUR. Any
        // mismatch, including an empty value on either side, counts as another driver.
        if(!userCorresp.equals(etape.resolve("ET_CHAUFFEUR"))) {
            findViewById(R.id.customEventLay).setVisibility(View.GONE);
            findViewById(R.id.layAffecteAutre).setVisibility(View.VISIBLE);

            // Online mode shows generic online texts. Offline mode shows the assigned driver's
            // ET_CHAUFFEUR_NOM as the second title.
            if(onlineMode) {
                noControlTitle.setText("");
                noControlTitle2.setText(getString(R.string.detail_etape_control_autre_chauffeur_en_ligne_title));
                noControlMessage.setText(getString(R.string.detail_etape_control_autre_chauffeur_en_ligne_message));
            }
            else {
                noControlTitle.setText(getString(R.string.detail_etape_control_autre_chauffeur_title));
                noControlTitle2.setText(etape.resolve("ET_CHAUFFEUR_NOM"));
                noControlMessage.setText(getString(R.string.detail_etape_control_autre_chauffeur_message));
            }

            photoButton.setEnabled(false);
            codeBarreButton.setEnabled(false);
            signatureButton.setEnabled(false);
            evtButton.setEnabled(false);
        }
        else
        if(cannotExploitMode) {
            noControlTitle.setText("");
            noControlTitle2.setText(getString(R.string.detail_etape_control_non_exploitable_title));
            noControlMessage.setText(getString(R.string.detail_etape_control_non_exploitable_message));
            findViewById(R.id.customEventLay).setVisibility(View.GONE);
            findViewById(R.id.layAffecteAutre).setVisibility(View.VISIBLE);
            // Brought to the front so the overlay sits above the other content in cannot-exploit
            // mode.
            findViewById(R.id.layAffecteAutre).bringToFront();
            photoButton.setEnabled(false);
            codeBarreButton.setEnabled(false);
            signatureButton.setEnabled(false);
            evtButton.setEnabled(false);
        }
        else {
            findViewById(R.id.layAffecteAutre).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sub-etapes in the planning view instead of the form list. Each sub-etape is marked
     * as checked, both for web state and for planning, and state 0 is moved to 1, so that opening
     * the planning counts as consulting them.
     */
    private void showPlanning(Etape etape) {
        for(Etape subEtape : etape.getSubEtapes()) {
            // Initialise the flags and the state of each sub etape
            if ("YES".equals(subEtape.resolve("ET_ETAT_FROM_WEB_CHECKED")) == false)
                subEtape.setEtatFromWebChecked("YES");
            if ("YES".equals(subEtape.resolve("ET_ETAT_PLANNING_CHECKED")) == false)
                subEtape.setEtatPlanningChecked("YES");
            if(subEtape.getState() == 0)
                subEtape.applyStateAt(1);
        }
        detailScroll.setVisibility(View.GONE);
        planningView.setVisibility(View.VISIBLE);
        if(cannotExploitMode)
            planningView.setModeCannotExploit(true);
        // Clicking a row opens a nested DetailEtape for that sub-etape. Long-press style
        // operations go to the inherited scenario, dialog, detail and attach helpers.
        planningView.setEtapes(etape.getSubEtapes());
        planningView.setOnEtapeClickedListener(new PlanningView.OnEtapeClickedListener() {
            @Override
            public void onEtapeClicked(int position, Etape etape) {
                // The child receives the sub-etape in a bundle, inherits online mode and always
                // gets forceIsFromMassification true. In cannot-exploit mode it also gets
                // cannotExploitModeFirstOnly.
                Intent newIntent = new Intent(DetailEtape.this, DetailEtape.class);

                Bundle b = new Bundle();
                b.putParcelable("ETAPE", etape);
                newIntent.putExtra("bundle", b);
                newIntent.putExtra("modeEnLigne", onlineMode);
                newIntent.putExtra("forceIsFromMassification", true);

                // If cannotExploitMode is detected, only the current etape is not blocked, the others are still visible
                if(cannotExploitMode)
                    newIntent.putExtra("cannotExploitModeFirstOnly", true);

                // Request code 2 has no case in onActivityResult, so only its generic part applies
                // there. That part reloads the etape, merges the returned sub-etape by index and
                // refreshes the result.
                startActivityForResult(newIntent, 2);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });
        planningView.setOnPlanningOperationListener(new PlanningView.OnPlanningOperationListener() {
            @Override
            public void onOperationSelected(String evt) {
                launchScenario(evt, null, planningView.getSelectedEtapes());
            }

            @Override
            public void onEtapeDialogRequested(Etape etape) {
                showPlanningDialog(etape);
            }

            @Override
            public void onEtapeDetailRequested(Etape etape, boolean isFromOnClickPlanning) {
                openDetailEtape(etape, null, isFromOnClickPlanning);
            }

            @Override
            public void onEtapeAttachRequested(Etape etape) {
                attachEtape(etape);
            }
        });
    }

    /**
     * Shows one inflated etape form per sub-etape in LayTopContent, with separators between them,
     * and hides the planning view. The list etapeForms is rebuilt in the same order, so
     * onEtapeChanged can bind values by index.
     */
    private void showEtapeForms(Etape etape) {
        detailScroll.setVisibility(View.VISIBLE);
        planningView.setVisibility(View.GONE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.LayTopContent);
        if(layout != null)
            layout.removeAllViews();

        // Cleared together with the layout, so forms from a previous load are not bound again.
        etapeForms.clear();
        int etapesCount = etape.countSubEtapes();
        for(int i = 0; i < etapesCount; ++i) {
            // on limite à 10 étapes
            if(i == 10) {
                // From the eleventh sub-etape on, only a banner is added and the loop stops. With
                // 12 sub-etapes the screen shows 10 forms plus the banner, and etapeForms has 10
                // entries.
                LinearLayout sec = new LinearLayout(this);
                sec.setBackgroundColor(getResources().getColor(R.color.primary));

                TextView titre = new TextView(this);

                titre.setText(R.string.detail_etape_pas_plus_de_10_etapes);
                titre.setGravity(Gravity.CENTER);
                titre.setTextColor(getResources().getColor(android.R.color.white));

                sec.addView(titre);
                layout.addView(sec);

                break;
            }
            // Each sub-etape gets the model file that ModelManager selects for it. When reading
            // fails, the error is printed and an inflater with whatever it parsed is still added,
            // which keeps indices aligned.
            LayoutInflater2 inflater = new LayoutInflater2(this, ModelManager.ModelType.Etape);
            inflater.setDefaultTextColor(Color.DKGRAY);
            try {
                String path = ModelManager.findModelFile(this, ModelManager.ModelType.Etape, etape.getSubEtape(i));
                InputStream in = ModelManager.openModelFile(this, ModelManager.ModelType.Etape, path);
                inflater.parse(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            HashMap<String, View> views = inflater.getViewsById();
            // Forms that define the view ET_FORM_EMBALLAGES get a packaging line below it. Any
            // error while adding it is ignored.
            if(views != null && views.containsKey("ET_FORM_EMBALLAGES")) {
                try {
                    ViewGroup packHeader = (ViewGroup) views.get("ET_FORM_EMBALLAGES");
                    addPackagingInfo(packHeader, etape.getSubEtape(i));
                } catch (Exception e) {}
            }
            etapeForms.add(inflater);
            layout.addView(inflater.getRootView());

            // No separator after the last form. With 3 sub-etapes, 2 separators are added.
            if(i < etapesCount - 1) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.etape_separator);
                imageView.setPadding(0, 40, 0, 2);
                layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            }
        }
    }

    /**
     * Adds an "Emballages TMS" title and the sub-etape's EMBALLAGES value as a row inside
     * viewToAdd. The row uses RelativeLayout params placed below the view with id layoutContent.
     * Nothing is added when the value is empty.
     */
    private void addPackagingInfo(ViewGroup viewToAdd, Etape etape) {

        String packagingString = etape.resolve("EMBALLAGES");

        LinearLayout packageLayout = new LinearLayout(this);
        packageLayout.setOrientation(LinearLayout.VERTICAL);
        packageLayout.setPadding(0, 0, 0, 10);

        LinearLayout packageHorizontalLayout = new LinearLayout(this);
        packageHorizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView packageTitle = new TextView(new ContextThemeWrapper(this, R.style.buttonPrimary), null, R.style.buttonPrimary);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, 20, 0, 1);
        packageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        packageTitle.setPadding(10, 10, 10, 10);
        packageTitle.setLayoutParams(lparams);
        packageTitle.setText("Emballages TMS : ");

        TextView packageValue = new TextView(this);
        packageValue.setPadding(20, 20, 5, 5);
        packageValue.setText(packagingString);
        packageValue.setTextColor(ContextCompat.getColor(this ,R.color.primary));

        packageHorizontalLayout.addView(packageTitle);
        packageHorizontalLayout.addView(packageValue);
        packageLayout.addView(packageHorizontalLayout);

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The BELOW rule only takes effect when viewToAdd lays out its children as a
        // RelativeLayout.
        rparams.addRule(RelativeLayout.BELOW, R.id.layoutContent);

        packageLayout.setLayoutParams(rparams);

        if(!packagingString.isEmpty()) {
            viewToAdd.addView(packageLayout);
        }
    }

    /**
     * Resolves which etape to show and in which mode, then refreshes the whole screen. With
     * GET_NEXT it takes the next etape from the local database. Otherwise it takes the etape from
     * the intent extras. After that come the massification flags, the form or planning display and
     * onEtapeChanged. goMassification true lets a START or END launch phase start its flow
     * automatically. onActivityResult passes false, so a reload never starts a flow again.
     */
    private void loadEtape(Intent intent, boolean goMassification) {

        if(intent != null) {

            // GET_NEXT ignores any etape carried in the intent.
            if (intent.getBooleanExtra("GET_NEXT", false) == true) {
                etape = LocalDbManager.getHelper().loadNextEtape(true);
                if (etape == null) {
                    Toast.makeText(this, getString(R.string.detail_etape_aucune_mission_dispo_toast), Toast.LENGTH_LONG).show();

                } else if (etape.hasSubEtapes()) {
                    AppConfig config = AppConfig.getInstance();
                    final JSONObject defaultConditional = new JSONObject();
                    // The config may switch a grouped etape to one-by-one planning. Mode
                    // one_by_one does so always. Mode condition does so only when FilterEvaluator
                    // returns true for valid_mode_one_by_one. Neither path sets planningMode back
                    // to false.
                    JSONObject conditionalMode = config.getObject("planning.massification.validationModeConditional", defaultConditional);

                    try {
                        if (conditionalMode.has("mode")) {
                            String mode = conditionalMode.getString("mode");
                            boolean filterActive = false;

                            if (mode.equals("condition")) {
                                JSONObject conditions = defaultConditional;
                                if (conditionalMode.has("conditions")) {
                                    conditions = conditionalMode.getJSONObject("conditions");
                                }

                                // When conditions is missing, the empty default object is
                                // evaluated, and the result then depends on FilterEvaluator's
                                // handling of no filters.
                                Map<String, Boolean> filterResults = new FilterEvaluator().evaluateFilters(conditions, etape);

                                if (filterResults.containsKey("valid_mode_one_by_one") && filterResults.get("valid_mode_one_by_one") ) {
                                    filterActive = true;
                                }
                            }

                            if (mode.equals("one_by_one") || filterActive) {
                                planningMode = true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {

                // If both the bundle and the direct ETAPE extra are present, the direct extra wins
                // because it is read second.
                if(intent.hasExtra("bundle")) {
                    Bundle bundle = intent.getBundleExtra("bundle");
                    etape = bundle.getParcelable("ETAPE");
                }
                if(intent.hasExtra("ETAPE"))
                    etape = intent.getParcelableExtra("ETAPE");

                if(intent.hasExtra("forceIsFromMassification")) {
                    forceFromMassification = intent.getBooleanExtra("forceIsFromMassification", false);
                }
                // planningMode keeps its previous value when modePlanning is absent.
                if(intent.hasExtra("modePlanning"))
                    planningMode = intent.getBooleanExtra("modePlanning", false);
            }

            // Attention, ce flag indique si on utilise l'activité en ligne ou hors ligne
            onlineMode = intent.getBooleanExtra("modeEnLigne", false);

            // The flag is only set when the extra is present, so a nested launch from a
            // cannot-exploit planning carries it, while other intents leave it unchanged.
            if(intent.hasExtra("cannotExploitModeFirstOnly"))
                cannotExploitMode = intent.getBooleanExtra("cannotExploitModeFirstOnly", false);
        }

        // A missing etape from any source falls back to the next one in the database. After the
        // GET_NEXT toast, this means a second lookup before finishing.
        if(etape == null)
            etape = LocalDbManager.getHelper().loadNextEtape(true);
        if(etape == null) {
            Log.v("TRUCK ONE ETAPE", "DetailEtape finised because no etape found.");
            // Aucun enregistrement disponible, on ferme l'activité
            finish();
            return;
        }

        // The rule config reads its conditions from this record, so it must be set before any
        // button setup or status computation.
        etapeModel.setRecord(etape);

        chargLivrIcon.setImageResource(etape.getIconRes("ET_ICON_CHARG_LIVR"));

        etape.sortSubEtapes();

        // The flag pair records how a grouped etape is handled: isMassifiedOne for one-by-one
        // planning, isMassifiedGlobal for a single grouped form. Both are false for a plain etape.
        if (etape.hasSubEtapes()) {
            if (planningMode) {
                etape.putValue("isMassifiedOne", "true");
                etape.putValue("isMassifiedGlobal", "false");
            } else {
                etape.putValue("isMassifiedOne", "false");
                etape.putValue("isMassifiedGlobal", "true");
            }
        } else {
            etape.putValue("isMassifiedGlobal", "false");
            etape.putValue("isMassifiedOne", "false");
        }

        if(etape.hasSubEtapes() && planningMode) {
            showPlanning(etape);
        }
        else {
            showEtapeForms(etape);
        }

        // Calls onEtapeChanged, which ends with prepareResult, so resultIntent and the launching
        // intent already hold this etape before any auto-start below.
        onEtapeChanged();

        // Always read from getIntent(), even when loadEtape was given another intent. A missing
        // extra gives null, which makes every advanceStep call a no-op.
        launchPhase = (StepPhase) getIntent().getExtras().get("ETAPE_LAUNCH_FROM_PLANNING");
        if ( goMassification == true ) {
            // The matching button is disabled first, so the user cannot start the same phase a
            // second time while the auto-started flow is running.
            if (launchPhase == StepPhase.START) {
                // disable the START button so we know that the step is already starting
                debutButton.setEnabled(false);
                startStep();
            } else if (launchPhase == StepPhase.END) {
                // disable the END button so we know that the step is already ending
                finButton.setEnabled(false);
                endStep();
            }
        }

    }

    /**
     * Rebuilds everything that depends on the etape's values. Phone and map buttons use sub-etape
     * 0. Each form's views get their resolved values and their changed or deleted colouring.
     * Sub-etapes are marked as checked. Then come the goods adapter, the driver control, the
     * counters, the status buttons and the result. The adapter is created before updateIndicators,
     * because updateIndicators calls notifyDataSetChanged on it.
     */
    @Override
    protected void onEtapeChanged()
    {
        planningView.refresh();

        // Les boutons téléphone et plan utilisent les données de la première étape
        Etape firstEtape = etape.getSubEtape(0);

        // An empty or null ET_TEL disables the button. An earlier listener stays attached but
        // cannot fire while the button is disabled.
        final String tel = firstEtape.resolve("ET_TEL");
        if(tel != null && !"".equals(tel))
        {
            telButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Uri uri = Uri.parse("tel:" + tel);
                    Intent in = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(in);
                }
            });

            telButton.setEnabled(true);
        }
        else telButton.setEnabled(false);

        // The three separating spaces mean data is never empty, so the test below always passes
        // and the plan button is always enabled.
        String data = firstEtape.resolve("ET_ADR1") + " " +
                firstEtape.resolve("ET_ADR2") + " " +
                firstEtape.resolve("ET_CP") + " " +
                firstEtape.resolve("ET_VILLE");

        final String MapUri;

        // Exact coordinates are used only when ET_LAT is set and ET_ACC is MANUAL. For example,
        // latitude 45.1 and longitude 4.2 give geo:45.1,4.2?q= followed by the address. Otherwise
        // geo:0,0?q= is followed by the address, and the map app searches by text.
        if("".equals(firstEtape.resolve("ET_LAT")) == false && "MANUAL".equals(firstEtape.resolve("ET_ACC"))) {
            String coord = firstEtape.resolve("ET_LAT") + "," + firstEtape.resolve("ET_LON");
            MapUri = "geo:" + coord + "?q=" + data;
        }
        else
        {
            // Sinon, on utilise les données dans l'adresse (nom/rue/ville)
            MapUri = "geo:0,0?q=" + data;
        }

        if(data != null && !data.equals("")) {

            planButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final Uri uri = Uri.parse(MapUri);
                    final Intent in = new Intent(Intent.ACTION_VIEW, uri);

                    AppConfig config = AppConfig.getInstance();
                    String justmessage = config.getStringOrDefault("messageNavigation", "");

                    // A non-empty messageNavigation setting shows an information dialog first.
                    // Navigation then starts only when the user presses OK.
                    if (justmessage != null && !justmessage.isEmpty()) {

                        final CustomDialog dialog = new CustomDialog(DetailEtape.this);

                        dialog.setDialogTitle(getString(R.string.dialog_informations_title));
                        dialog.setDialogMessage(justmessage);
                        dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(in);
                            }
                        });
                        dialog.show();

                    } else {

                        startActivity(in);
                    }
                }
            });
            planButton.setEnabled(true);

        }
        else
            planButton.setEnabled(false);

        // Iterates the forms, not the sub-etapes, so the banner-capped case with more than 10
        // sub-etapes leaves the extra sub-etapes unbound and unmarked here.
        final int etapesCount = etapeForms.size();
        for(int i = 0; i < etapesCount; ++i) {
            LayoutInflater2 inflater = etapeForms.get(i);
            Etape currEtape = etape.getSubEtape(i);

            // Vérifie aussi si l'étape a été modifiée et a donné lieu à des changements de valeurs
            String oldValue = currEtape.resolve("ET_OLDVALUES");
            // ET_OLDVALUES holds the previous values as text. A form field turns red when any of
            // its form keys appears in it surrounded by double quotes.
            String etat = currEtape.resolve("ET_ETAT_FROM_WEB");

            HashMap<String, View> views = inflater.getViewsById();
            // Each form view's id is also the key resolved on the sub-etape. TextViews show the
            // value, and ImageViews show the icon that getIconRes maps for that key.
            for (String id : views.keySet()) {
                View v = views.get(id);
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    textView.setText(currEtape.resolve(id));

                    // A sub-etape whose web state is SUPPR shows every text in red, and the change
                    // check below is skipped.
                    if("SUPPR".equals(etat)) {
                        textView.setTextColor(Color.parseColor("#FF0000"));
                        continue;
                    }

                    if(oldValue != null) {

                        // Example: if getFormKeys("ADDR") returns ET_ADR1 and ET_VILLE, and
                        // ET_OLDVALUES contains "ET_VILLE" in quotes, the field is drawn in red.
                        // Otherwise it gets its hint colour.
                        List<String> patterns = currEtape.getFormKeys(id);

                        boolean found = false;
                        for(String ptn : patterns) {
                            if (oldValue.contains("\"" + ptn + "\"")) {
                                found = true;
                            }
                        }

                        if(found) {
                            textView.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            textView.setTextColor(textView.getHintTextColors());
                        }
                    } else {
                        textView.setTextColor(textView.getHintTextColors());
                    }
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setImageResource(currEtape.getIconRes(id));
                }
            }

            // Flags the etape as checked
            if ("YES".equals(currEtape.resolve("ET_ETAT_FROM_WEB_CHECKED")) == false)
                currEtape.setEtatFromWebChecked("YES");

            // As in showPlanning: viewing the form marks both checks as YES and moves state 0 to
            // 1.
            if ("YES".equals(currEtape.resolve("ET_ETAT_PLANNING_CHECKED")) == false)
                currEtape.setEtatPlanningChecked("YES");

            // If the etape is in new state then we do set it to the next state
            if(currEtape.getState() == 0)
                currEtape.applyStateAt(1);
        }

        // on cree l'adapter
        List<Merchandise> massifs = etape.getMassifMarchandises();

        // Replaces the shared adapter on each refresh. showMarchandises builds its own but also
        // assigns it here.
        adapter = new GoodsAdapter(this, massifs, etape);

        updateDriverControl();

        // Met à jour les compteurs
        updateIndicators();

        // Affiche les choix en fonction de l'état de l'étape
        updateStatusButtons();

        // Offre le résultat à l'activité parent
        prepareResult();
    }

    /**
     * Totals the quantity fields of all non-deleted goods, writes them into quantitesText and
     * shows the goods list in a dialog. Empty, "0" and missing values are skipped. An unparsable
     * value adds 0 but still makes its unit appear. Example: MARCH_PAL values 2 and 1.5 and
     * MARCH_KG 300 give "3.5 Pal    300 Kg".
     */
    private void showMarchandises()
    {
        List<Merchandise> massifs = etape.getMassifMarchandises();

        //Create Adapter :
        adapter = new GoodsAdapter(this, massifs, etape);
        //Create ListView Then bind adapter
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.primary)));

        Map<String, String> session = new HashMap<>();
        Map<String, Float> totalCount = new HashMap<>();

        // Fixes the output order: the session map is a HashMap and iterates in no set order, so
        // the text is built from this array.
        String fieldsToCount[] = { "MARCH_PAL", "MARCH_KG", "MARCH_COLIS", "MARCH_MPL", "MARCH_UM", "MARCH_UT01" };
        session.put("MARCH_PAL", "Pal");
        session.put("MARCH_KG", "Kg");
        session.put("MARCH_COLIS", "Col");
        session.put("MARCH_MPL", "Mpl");
        session.put("MARCH_UM", "UM");
        session.put("MARCH_UT01", "ut1");

        // On calcules chaque total
        final int nb = massifs.size();
        for (int i = 0; i < nb; ++i) {
            final Merchandise m = massifs.get(i);
            if("SUPPR".equals(m.resolve("MARCH_ETAT_FROM_WEB")))
                continue;

            for (Map.Entry<String, String> entry : session.entrySet()) {
                String value = m.resolve(entry.getKey());
                if (value != null && !value.equals("") && !value.equals("0")) {
                    Float fval = new Float(0);
                    try {
                        fval = Float.parseFloat(value);
                    } catch (Exception ex) {}
                    if (totalCount.containsKey(entry.getKey()) == true)
                        totalCount.put(entry.getKey(), totalCount.get(entry.getKey()) + fval);
                    else
                        totalCount.put(entry.getKey(), fval);
                }
            }
        }

        String text = "";
        for (int i=0; i<fieldsToCount.length; i++) {
            if (totalCount.containsKey(fieldsToCount[i]) == true) {
                if (text.equals("") == false) text += "    ";
                float nbFloat = (float) totalCount.get(fieldsToCount[i]);
                // Whole totals are shown without a decimal part, so 3.0 prints as 3 and 3.5 prints
                // as 3.5.
                int nbInt = (int)nbFloat;
                if (nbFloat != nbInt) text += nbFloat;
                else                  text += nbInt;
                text += " " + session.get(fieldsToCount[i]);
            }
        }

        // quantitesText keeps its previous text when no total is found.
        if (text.equals("") == false)
            quantitesText.setText(text);

        //now we will create our CustomDialog
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomViewWithScroll(list, false); //finally setup the list

        dialog.setDialogTitle(getString(R.string.dialog_marchandises_title));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.fermer), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists the etape's documents and memos in a dialog. Documents are Pair entries tagged DOC,
     * and memos carry a String as first element.
     */
    private void showInfos()
    {
        final ArrayList<Pair<Object, String>>  docsAndMemos = etape.getDocumentsAndMemos();

        //Create Adapter :
        IndicationAdapter Ra = new IndicationAdapter(this, 0, docsAndMemos);
        //Create ListView Then bind adapter
        final ListView list = new ListView(this);
        list.setAdapter(Ra);

        // Document loading may finish on another thread, so the list is redrawn through
        // runOnUiThread when it reports done.
        final Document2.Callback callback = new Document2.Callback() {
            @Override
            public void onDone() {
                DetailEtape.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.invalidateViews();
                    }
                });
            }
        };

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Pair<Object, String> pair = docsAndMemos.get(position);
                // A short tap opens a document with false as the second argument. A long press
                // uses true. A memo opens in a dialog with selectable text and clickable links.
                if(pair.second.equals("DOC") && pair.first instanceof Document2) {
                    final Document2 doc = (Document2)pair.first;
                    // On ouvre le document sur une simple pression...
                    doc.open(DetailEtape.this, false, callback);
                }
                else
                if(pair.first instanceof String) {
                    String msg = (String)pair.first;
                    CustomDialog dialog = new CustomDialog(DetailEtape.this);
                    dialog.setDialogTitle(getString(R.string.memo));
                    dialog.setDialogMessage(msg);
                    dialog.setAutoLinkEnabled(true);
                    dialog.setTextSelectable(true);
                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<Object, String> pair = docsAndMemos.get(position);
                if(pair.second.equals("DOC") && pair.first instanceof Document2) {
                    final Document2 doc = (Document2)pair.first;
                    // Sur pression longue, on bascule en consultation...
                    doc.open(DetailEtape.this, true, callback);
                    return true;
                }
                // Memos return false here, so the long press is not consumed.
                return false;
            }
        });

        //now we will create our CustomDialog
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomViewWithScroll(list, false); //finally setup the list

        dialog.setDialogTitle(getString(R.string.dialog_informations_title));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.fermer), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the etape's dangerous goods in a closable dialog. updateIndicators disables this
     * button when the list is empty.
     */
    private void showDangerousGoods() {

        final List<Address> dangerousGoods = etape.getDangerousGoods();

        DangerousGoodsAdapter Ra = new DangerousGoodsAdapter(this, dangerousGoods, etape);
        //Create ListView Then bind adapter
        ListView list = new ListView(this);
        list.setAdapter(Ra);

        //now we will create our CustomDialog
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomViewWithScroll(list, false); //finally setup the list

        dialog.setDialogTitle(getString(R.string.dialog_matieres_dangereuses_title));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.fermer), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets visibility, labels, icons, colours and enabled state of the start, end and close
     * buttons from the etape state and the closure type. A state of 2 shows start done, 3 end done
     * and 4 closed. An etape whose web state is SUPPR is treated as state -1. Buttons hidden here
     * are only shown again by the canBeAssigned branch.
     */
    public void updateStatusButtons() {

        // AFFRETE users get only the start button while the etape has not started yet.
        final String userType = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_TYPE");
        boolean affrete = "AFFRETE".equals(userType);

        // Builds a state-to-time table from sub-etape 0's event groups, keeping the first five
        // characters of each date and time. A time of 08:30:00 shows as 08:30. A later group with
        // the same state overwrites an earlier one. A date or time shorter than five characters
        // throws here.
        ListIterator<Event> itr = etape.getSubEtape(0).groups.listIterator();
        HashMap<String, String> eventDate = new HashMap<String, String>();
        HashMap<String, String> eventTime = new HashMap<String, String>();
        while(itr.hasNext()) {
            Event groupe = itr.next();
            eventDate.put(groupe.state, groupe.date.substring(0,5));
            eventTime.put(groupe.state, groupe.time.substring(0, 5));
        }

        // Etat en cours

        int etatEnCours = etape.getState();

        String etatWeb = String.valueOf(etape.resolve("ET_ETAT_FROM_WEB"));
        if("SUPPR".equals(etatWeb))
            etatEnCours = -1;

        // When assignment is impossible, the assign button goes and the end and close buttons are
        // shown.
        if(etape.canBeAssigned() == false) {
            affecteButton.setVisibility(View.GONE);
            finButton.setVisibility(View.VISIBLE);
            cloturerButton.setVisibility(View.VISIBLE);
        }

        RuleConfig.ClotureType clotureType = etapeModel.getClotureType();

        RuleConfig.ClotureType clotureRealType = clotureType;
        // GroupDebutFin merges start and end into one button only until the start is done. From
        // state 2 on it behaves like GroupFin, so the end button can be used.
        if(clotureType == RuleConfig.ClotureType.GroupDebutFin && etatEnCours >= 2) {
            clotureRealType = RuleConfig.ClotureType.GroupFin;
        }

        // Résoud le label du bouton Debut
        int debutLabelId = R.string.detail_etape_debut;
        // The fall-through is intended. GroupDebutFin hides the end button and relabels start,
        // then shares GroupFin's step of hiding the close button.
        switch(clotureRealType) {
            case GroupDebutFin:
                // C'est le bouton de validation qui devient le bouton Debut, le bouton Fin doit être caché
                finButton.setVisibility(View.GONE);

                // donc il a le même label aussi...
                debutLabelId = R.string.detail_etape_fait;
                // pas de break, c'est voulu...
            case GroupFin:
                cloturerButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        finExclamationIcon.setVisibility(View.GONE);
        debutExclamationIcon.setVisibility(View.GONE);

        // The end warning appears while any sub-etape of a started or ended group is not done. The
        // start warning appears for a one-by-one planning that has not started.
        if (etape.hasSubEtapes() == true && (etatEnCours == 2 || etatEnCours == 3) && etape.allSubDone() == false){
            finExclamationIcon.setVisibility(View.VISIBLE);
        }
        if (etape.hasSubEtapes() == true && planningMode == true && etatEnCours < 2){
            debutExclamationIcon.setVisibility(View.VISIBLE);
        }

        switch(etatEnCours) {
            case 2:
                debutText.setText(getString(debutLabelId) + "\n" + eventDate.get("2") + " " + eventTime.get("2"));
                // While state 2 still has an active group, start stays usable and end is greyed.
                // Once it has none, end becomes the next action.
                if(etape.getActiveGroupByState(2) != null) {
                    debutButton.setEnabled(true);
                    finButton.setEnabled(false);
                    cloturerButton.setEnabled(false);
                    finIcon.setImageResource(R.drawable.autres_48_arrivee_gris);
                    finText.setTextColor(getResources().getColor(R.color.disabled));
                }
                else {
                    debutButton.setEnabled(false);
                    finButton.setEnabled(true);
                    finText.setText(getString(R.string.detail_etape_fin));
                    cloturerButton.setEnabled(false);
                    debutIcon.setImageResource(R.drawable.autres_48_depart_gris);
                    debutText.setTextColor(getResources().getColor(R.color.disabled));
                    finIcon.setImageResource(R.drawable.autres_48_arrivee_bleu);
                    finText.setTextColor(getResources().getColor(R.color.primary));
                    cloturerIcon.setImageResource(R.drawable.detail_d_une_mission_16_etat_cloture_gris);
                    cloturerText.setTextColor(getResources().getColor(R.color.disabled));
                }
                break;
            case 3:
            {
                Event e = etape.getActiveGroupByState(3);
                debutButton.setEnabled(false);
                debutIcon.setImageResource(R.drawable.autres_48_depart_gris);
                debutText.setTextColor(getResources().getColor(R.color.disabled));
                String debut = getString(debutLabelId) + "\n" + eventDate.get("2") + " " + eventTime.get("2");
                String termine = getString(R.string.detail_etape_fin) + "\n" + eventDate.get("3") + " " + eventTime.get("3");
                // An active state-3 group keeps end usable and labels it with the last active
                // group's event. Otherwise close becomes the only action.
                if(e != null)
                {
                    finButton.setEnabled(true);
                    cloturerButton.setEnabled(false);
                    cloturerIcon.setImageResource(R.drawable.detail_d_une_mission_16_etat_cloture_gris);
                    cloturerText.setTextColor(getResources().getColor(R.color.disabled));

                    e = etape.getLastActiveGroup();
                    if(e != null) {
                        termine = EventTable.getEventLabel(e.state) + "\n" + eventDate.get("3") + " " +eventTime.get("3");
                    }

                    // Shown when the end still needs sending and the etape is not done yet.
                    if(etape.needsSending() == true && etape.isDone() == false) {
                        finExclamationIcon.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    finButton.setEnabled(false);
                    cloturerButton.setEnabled(true);
                    finIcon.setImageResource(R.drawable.autres_48_arrivee_gris);
                    finText.setTextColor(getResources().getColor(R.color.disabled));
                    cloturerIcon.setImageResource(R.drawable.detail_d_une_mission_16_etat_cloture_bleu);
                    cloturerText.setTextColor(getResources().getColor(R.color.primary));
                }
                debutText.setText(debut);
                finText.setText(termine);
                break;
            }
            // Deleted etapes fall through into the closed case and additionally lose photo,
            // barcode and event actions. Closed ones keep those, for instance to view lists, while
            // start, end, close and signature are disabled.
            case -1:
                // Etape supprimée
            case 4:
                if (eventDate.get("2") != null){
                    debutText.setText(getString(debutLabelId) + "\n" + eventDate.get("2") + " " +eventTime.get("2"));
                }
                if (eventDate.get("3") != null){
                    finText.setText(getString(R.string.detail_etape_fin) + "\n" + eventDate.get("3") + " " + eventTime.get("3"));
                }

                debutButton.setEnabled(false);
                finButton.setEnabled(false);
                cloturerButton.setEnabled(false);
                signatureButton.setEnabled(false);

                if (etatEnCours == -1) {
                    photoButton.setEnabled(false);
                    codeBarreButton.setEnabled(false);
                    evtButton.setEnabled(false);
                }

                debutIcon.setImageResource(R.drawable.autres_48_depart_gris);
                debutText.setTextColor(getResources().getColor(R.color.disabled));
                finIcon.setImageResource(R.drawable.autres_48_arrivee_gris);
                finText.setTextColor(getResources().getColor(R.color.disabled));
                cloturerIcon.setImageResource(R.drawable.detail_d_une_mission_16_etat_cloture_gris);
                cloturerText.setTextColor(getResources().getColor(R.color.disabled));

                // Custom event buttons are disabled too. Any error is only logged, so the rest of
                // the refresh goes on.
                try{
                    if (actionViews != null){
                        for (View v : actionViews) {
                            v.setEnabled(false);
                        }
                    }
                }catch(Exception e){
                    Log.v("Erreur State Box", e.getMessage());
                }

                break;
            // Covers states 0 and 1 and any other value: only start is offered.
            default:
                debutButton.setEnabled(true);
                finButton.setEnabled(false);
                cloturerButton.setEnabled(false);
                debutIcon.setImageResource(R.drawable.autres_48_depart_bleu);
                debutText.setTextColor(getResources().getColor(R.color.primary));
                finIcon.setImageResource(R.drawable.autres_48_arrivee_gris);
                finText.setTextColor(getResources().getColor(R.color.disabled));
                cloturerIcon.setImageResource(R.drawable.detail_d_une_mission_16_etat_cloture_gris);
                cloturerText.setTextColor(getResources().getColor(R.color.disabled));
                if(affrete){
                    finButton.setVisibility(View.GONE);
                    cloturerButton.setVisibility(View.GONE);
                }
                debutText.setText(getString(debutLabelId));
                finText.setText(getString(R.string.detail_etape_fin));
                break;
        }

        updateStatusMaps(eventDate, eventTime);

        // Refreshes the planning rows so they reflect the updated sub-etape states.
        if(etape.hasSubEtapes())
            planningView.setEtapes(etape.getSubEtapes());
    }

    private void updateStatusMaps(HashMap<String, String> eventDate, HashMap<String, String> eventTime) {

    }

    /**
     * Refreshes the small counters on the goods, info, dangerous goods, photo, barcode and event
     * buttons. A zero count hides the counter, and zero dangerous goods also disables its button.
     */
    private void updateIndicators() {
        int count = etape.getMassifMarchandises().size();
        if (count == 0) marchCountText.setVisibility(View.GONE);
        else {
            marchCountText.setVisibility(View.VISIBLE);
            marchCountText.setText("" + count);
        }
        count = etape.getDocumentsAndMemos().size();
        if (count == 0) infosCountText.setVisibility(View.GONE);
        else {
            infosCountText.setVisibility(View.VISIBLE);
            infosCountText.setText("" + count);
        }
        count = etape.getDangerousGoods().size();
        if (count == 0) {
            adrCountText.setVisibility(View.GONE);
            adrButton.setEnabled(false);
        } else {
            adrCountText.setVisibility(View.VISIBLE);
            adrCountText.setText("" + count);
            adrButton.setEnabled(true);
        }
        // Photos are counted from sub-etape 0's links only.
        count = etape.getSubEtape(0).links.size();
        if (count == 0) photoCountText.setVisibility(View.GONE);
        else {
            photoCountText.setVisibility(View.VISIBLE);
            photoCountText.setText("" + count);
        }
        signatureCountText.setVisibility(View.GONE);

        // Counts distinct scanned codes across all sub-etapes, skipping scans with a zero date.
        // Example: A, A and B with B undated give 1.
        List<String> matchedCodes = new ArrayList<String>();
        int etapesCount = etape.countSubEtapes();

        for(int ei = 0; ei < etapesCount; ++ei) {
            Etape e = etape.getSubEtape(ei);
            for (ScannedItem bilan : e.bilans) {
                if(bilan.isZeroDate() == false) {
                    // On compte les codes distincts
                    if(matchedCodes.contains(bilan.getCb()) == false) {
                        matchedCodes.add(bilan.getCb());
                    }
                }
            }
        }
        count = matchedCodes.size();
        if (count == 0) cbCountText.setVisibility(View.GONE);
        else {
            cbCountText.setVisibility(View.VISIBLE);
            cbCountText.setText(String.valueOf(count));
        }
        // Pending changes are requested with planningMode for a grouped etape and with false for a
        // plain one.
        count = etape.getPendingChanges(etape.hasSubEtapes() == false ? false : planningMode == true ? true : false).size();
        if (count == 0) evtCountText.setVisibility(View.GONE);
        else {
            evtCountText.setVisibility(View.VISIBLE);
            evtCountText.setText("" + count);

            // On notifie le changement à l'adapter
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Zero size with grow 1 lets the flexbox share space until the global layout listener in
     * setupActionButtons sets a fixed size.
     */
    private void addCustomEventView(View v) {
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(0, 0);
        lp.setFlexGrow(1.0f);
        v.setLayoutParams(lp);
        customEventLayout.addView(v);
    }

    /**
     * Moves configured buttons, in config order, to positions starting at 4, after the fixed start
     * block. Example: with children [A,D,F,C,x,y] and config ["y","2"], y moves to 4, giving
     * [A,D,F,C,y,x]. Then D moves, giving [A,F,C,y,D,x]. Unconfigured fixed buttons stay first,
     * and unconfigured custom buttons end up last.
     */
    private void orderCustomEvents() {
        int index = 4;
        for(Object evtJson : etapeModel.getEventButtonJsons()) {
            String evt = null;
            if(evtJson instanceof JSONObject) {
                if(((JSONObject) evtJson).has("evt")) {
                    try {
                        evt = ((JSONObject) evtJson).getString("evt");
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            if(evtJson instanceof String) {
                evt = (String)evtJson;
            }

            // The reserved codes _AFFECTE_, 2, 3 and 4 map to the fixed buttons. Any other code is
            // looked up by the evt tag set in setupActionButtons. Unknown codes are skipped.
            if(evt != null) {
                View v = null;
                switch (evt) {
                    case "_AFFECTE_":
                        v = affecteButton;
                        break;
                    case "2":
                        v = debutButton;
                        break;
                    case "3":
                        v = finButton;
                        break;
                    case "4":
                        v = cloturerButton;
                        break;
                    default:
                        for (int i = 0; i < customEventLayout.getChildCount(); ++i) {
                            View nv = customEventLayout.getChildAt(i);
                            if (evt.equals(nv.getTag())) {
                                v = nv;
                                break;
                            }
                        }
                }

                if (v != null) {
                    ViewGroup vg = (ViewGroup) v.getParent();
                    // Skipped when the layout has fewer children than the target index.
                    if (index <= vg.getChildCount()) {
                        int vIndex = vg.indexOfChild(v);
                        // Removing a view that sits before the target shifts the target one place
                        // left, so the index is lowered before the remove and add.
                        if(vIndex < index)
                            index--;

                        vg.removeViewAt(vIndex);
                        vg.addView(v, index);
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Builds the configurable parts of the action area. It hides fixed buttons that are not
     * enabled, adds one report button per configured report and sizes the event strip after
     * layout. For an open etape it also adds one button per configured event. Does nothing when no
     * etape is loaded.
     */
    private void setupActionButtons() {
        if(etape == null)
            return;

        String buttonKeys[] = { "photo", "signature", "codeBarre", "event", "adr" };
        View buttonViews[] = { photoButton, signatureButton, codeBarreButton, evtButton, adrButton };

        for(int i=0; i<buttonKeys.length; ++i) {
            String key = buttonKeys[i];
            // A button stays when buttons.key or buttons.keyList is set. The list variant does not
            // count for signature. Example: only buttons.photoList set keeps photo visible, and
            // onClick then opens the list.
            boolean hasOne = etapeModel.getDataFlag("buttons." + key) || (key.equals("signature") == false && etapeModel.getDataFlag("buttons." + key + "List"));
            if(hasOne == false) {
                View v = buttonViews[i];
                v.setVisibility(View.GONE);
            }
        }
        for(final RuleConfig.ReportButton rb : etapeModel.getReportButtons()) {

            String icon = rb.getIcon();
            String label = rb.getLabel();

            // Report buttons go into photoCbLayout, not into the event strip, and are not
            // reordered.
            View v = getLayoutInflater().inflate(R.layout.button_etape_report, photoCbLayout, false);

            if(label != null)
                ((TextView) v.findViewById(R.id.buttonText)).setText(label);
            ImageView iv = (ImageView) v.findViewById(R.id.buttonImage);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageResource(MissionIconMapper.getIconDrawable(icon));
            iv.setColorFilter(getResources().getColor(android.R.color.white));

            photoCbLayout.addView(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bddName = PreferenceStore.getSetting(null, PreferenceStore.STRING, "BASE_BDD");
                    String userID = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
                    String password = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
                    String serveurURL = PreferenceStore.getSetting(null, PreferenceStore.STRING, "SRV_URL");
                    // The report URL carries SHA-1 hex of the stored base, user and password
                    // values, the URL-encoded report name and ET_ID_WEB, and a random r value. The
                    // server URL loses /index.php. The downloaded file is named after the encoded
                    // report name plus .pdf.
                    String sha1bdd = JsonUtils.sha1Hex(bddName);
                    String sha1user = JsonUtils.sha1Hex(userID);
                    String sha1pass = JsonUtils.sha1Hex(password);

                    String etapeID = etape.resolve("ET_ID_WEB");
                    String ss = rb.getReport();

                    // Math.floor returns a double, so r looks like 12345.0 and can vary from one
                    // press to the next.
                    String temp = String.valueOf(Math.floor(Math.random() * 100000));
                    try {
                        ss = URLEncoder.encode(ss, "UTF-8");
                        etapeID = URLEncoder.encode(etapeID, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String request_string = serveurURL.replace("/index.php", "") + "/mobile/mreport?a=" + sha1bdd + "&b=" + sha1user + "&c=" + sha1pass + "&report=" + ss + "&id=" + etapeID + "&r=" + temp;
                    FileOpener.downloadAndOpen(DetailEtape.this, request_string, ss + ".pdf");
                }
            });
        }

        // Sizes every strip button to a third of the layout width, minus a small margin, with 60%
        // of that as height. Example: 1080 px wide gives 1080 / 3.1 = 348 px width and 208 px
        // height. A zero width waits for the next layout pass. The listener removes itself after
        // the first sizing.
        customEventLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                double columns = 3 + 0.10;
                int width = (int)(customEventLayout.getWidth() / columns);
                if(width == 0)
                    return;

                int childCount = customEventLayout.getChildCount();
                for(int i=0; i<childCount; ++i) {
                    View v = customEventLayout.getChildAt(i);
                    FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) v.getLayoutParams();
                    lp.width = width;
                    lp.height = (int)(width * 0.60);
                    v.setLayoutParams(lp);
                }

                customEventLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // Closed or deleted etapes get no event buttons, and actionViews stays null.
        if(etape.getState() == 4 || "SUPPR".equals(etape.resolve("ET_ETAT_FROM_WEB")))
            return;

        actionViews = new ArrayList<>();
        for(final RuleConfig.EventButton eb : etapeModel.getEventButtons()) {
            String icon = eb.getIcon();
            final String evt = eb.getEvt();
            String label = JsonUtils.resolveLocalized(eb.getLabel(), this);

            // Events flagged onceonly are disabled once they appear in the change list, and their
            // label gets that event's display date on a new line.
            boolean onceOnly = EventTable.getEventFlag(evt, "onceonly", false);

            boolean alreadyApplied = false;

            // A missing localized label falls back to the event table label.
            if (label == null) {
                label = EventTable.getEventLabel(evt);
            }
            if (onceOnly) {
                List<Event> events = etape.getChangeList();
                for (Event event : events) {
                    if (event.state.equals(evt)) {
                        alreadyApplied = true;
                        label += System.getProperty("line.separator") + event.formatDisplayDate();
                        break;
                    }
                }
            }

            View v = getLayoutInflater().inflate(R.layout.button_etape_action, null);
            ImageView icoView = (ImageView) v.findViewById(R.id.buttonImage);
            TextView labelView = (TextView) v.findViewById(R.id.buttonText);

            icoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            labelView.setText(label);
            actionViews.add(v);

            icoView.setImageResource(MissionIconMapper.getIconDrawable(icon));
            icoView.setColorFilter(getResources().getColor(R.color.primary));

            // The tag is the lookup key for orderCustomEvents and onEventApplied.
            v.setTag(evt);

            addCustomEventView(v);

            if(etape.getState() == 4 || (onceOnly && alreadyApplied)) {
                v.setEnabled(false);
                icoView.setColorFilter(getResources().getColor(R.color.disabled));
                labelView.setTextColor(getResources().getColor(R.color.disabled));
            }
            else {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = EventTable.getEventLabel(evt);
                        // The confirm text mentions whether applying the event closes this etape
                        // (YES) or all of them (ALL).
                        EventTable.TriState close = EventTable.getEventClosure(evt);

                        String body = getString(R.string.detail_etape_appliquer_evt_dialog_body);
                        body += "\n\n" + title;

                        if(close == EventTable.TriState.YES) {
                            body += "\n\n(" + getString(R.string.detail_etape_appliquer_evt_dialog_close_yes) + ")";
                        }
                        else
                        if(close == EventTable.TriState.ALL) {
                            body += "\n\n(" + getString(R.string.detail_etape_appliquer_evt_dialog_close_all) + ")";
                        }
                        // Both answers refresh the status buttons, since applying an event can
                        // change the etape state.
                        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                launchScenario(evt, null, etape);
                                updateStatusButtons();
                            }
                        };
                        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                updateStatusButtons();
                            }
                        };
                        DialogHelper.showConfirmDialogWithLabels(getString(R.string.detail_etape_appliquer_evt_dialog_title), body, DetailEtape.this, confirm, getString(R.string.appliquer_uppercase), cancel, getString(R.string.annuler_uppercase));
                    }
                });
            }
        }
    }

    /**
     * Called after an event is applied. When that event is onceonly and now in the change list,
     * its strip button is disabled and relabelled with the date, as in setupActionButtons. Only
     * the first config entry for the event is handled.
     */
    @Override
    protected void onEventApplied(String evt) {
        // On passe les icones custom en désactivées si elles ont été clickées et
        // sont marquées comme "une fois" dans l'événement

        for(RuleConfig.EventButton eb : etapeModel.getEventButtons()) {
            if(eb.getEvt().equals(evt)) {

                if(EventTable.getEventFlag(evt, "onceonly", false)) {
                    String icon = eb.getIcon();
                    String label = null;

                    boolean buttonFound = false;
                    List<Event> events = etape.getChangeList();
                    for (Event event : events) {
                        if (event.state.equals(evt)) {
                            buttonFound = true;
                            label = JsonUtils.resolveLocalized(eb.getLabel(), this);
                            if (label == null) {
                                label = EventTable.getEventLabel(evt);
                            }
                            label  += System.getProperty("line.separator") + event.formatDisplayDate();
                            break;
                        }
                    }

                    if (buttonFound) {
                        // Found by the evt tag. No view exists when the strip was not built, for
                        // example for a closed etape.
                        View v = customEventLayout.findViewWithTag(evt);
                        if (v != null) {
                            ImageView icoView = (ImageView) v.findViewById(R.id.buttonImage);
                            TextView labelView = (TextView) v.findViewById(R.id.buttonText);

                            v.setEnabled(false);
                            icoView.setImageResource(MissionIconMapper.getIconDrawable(icon));
                            icoView.setColorFilter(getResources().getColor(R.color.disabled));
                            labelView.setTextColor(getResources().getColor(R.color.disabled));
                            labelView.setText(label);
                        }
                    }

                }

                break;
            }
        }
    }

    /**
     * When rows are selected in the planning view, returns those selected etapes instead of the
     * whole etape.
     */
    @Override
    public Etape getCurrentEtape() {
        if(planningView.hasSelection())
            return planningView.getSelectedEtapes();
        return etape;
    }

    /**
     * Disables the pressed button first so a second tap cannot start the flow twice. Each flow
     * re-enables its button from its dialog answers.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            switch(v.getId()) {
                case R.id.detBtDebut:
                    startStep();
                    break;
                case R.id.detBtFin:
                    endStep();
                    break;
                case R.id.detBtCloturer:
                    confirmClosure();
                    break;
            }
        }
    };

    /**
     * Handles the fixed action buttons. Online and cannot-exploit modes ignore every press,
     * including the result refresh at the end. Otherwise every branch, including the early breaks,
     * ends with prepareResult.
     */
    @Override
    public void onClick(View v) {
        // En mode en ligne ou non exploitable, aucune action n'est permise
        if (onlineMode == true || cannotExploitMode == true)
            return;

        switch(v.getId()) {
            case R.id.detBtPhoto:
                // Closed etapes and list-only configs open the photo list. Otherwise the camera
                // opens directly when no links exist yet, and with links the user chooses between
                // a new photo and the list.
                if(etape.getState() == 4 || (etapeModel.getDataFlag("buttons.photo") == false && etapeModel.getDataFlag("buttons.photoList") == true)) {
                    Intent intent = new Intent(this, ListePhotos.class);
                    intent.putExtra("ETAPE", etape);
                    startActivityForResult(intent, R.id.detBtLstPhoto);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
                else {
                    if (etape.getSubEtape(0).links.size() == 0) {
                        Intent intent = new Intent(this, PhotoActivity.class);
                        startActivityForResult(intent, R.id.detBtPhoto);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    } else {
                        DialogHelper.showConfirmDialogWithLabels(getString(R.string.detail_etape_photos_dialog_title), getString(R.string.detail_etape_photos_dialog_body), DetailEtape.this,
                                new DialogInterface.OnClickListener() { // prendre une nouvelle
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(DetailEtape.this, PhotoActivity.class);
                                        startActivityForResult(intent, R.id.detBtPhoto);
                                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                    }
                                },
                                getString(R.string.nouvelle),
                                new DialogInterface.OnClickListener() { // choisir dans liste
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(DetailEtape.this, ListePhotos.class);
                                        intent.putExtra("ETAPE", etape);
                                        startActivityForResult(intent, R.id.detBtLstPhoto);
                                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                    }
                                },
                                getString(R.string.liste));
                    }
                }
                break;

            case R.id.detBtCodeBarre:
                // Same rule as photos for barcodes. The list gets sub-etape 0. Scanning passes the
                // regex and pattern settings from the rule config to the chosen scanner.
                if(etape.getState() == 4 || (etapeModel.getDataFlag("buttons.codeBarre") == false && etapeModel.getDataFlag("buttons.codeBarreList") == true)) {
                    Intent intent = new Intent(this, ListeCb.class);
                    intent.putExtra("ETAPE", etape.getSubEtape(0));
                    startActivityForResult(intent, R.id.detBtLstScan);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
                else {

                    // The regex extras are sent only when a regex is configured, and the pattern
                    // extras only when a pattern field is. The messages and optional flags are
                    // always sent for the pattern, with config defaults.
                    final String regex = etapeModel.getDataString("codeBarreRegex", null);
                    final String msgRegex = etapeModel.getDataString("codeBarreRegexMessage", "Le code barre n'est pas valide.");

                    final boolean optionalRegex = etapeModel.getDataBoolean("codeBarreRegexOptional", true);
                    final boolean controleDefinition = etapeModel.getDataBoolean("codeBarreControleDefinition", false);

                    final String patternField = etapeModel.getDataString("codeBarrePatternField", null);
                    final String patternSeparator = etapeModel.getDataString("codeBarrePatternSeparator", null);
                    final String patternRegex = etapeModel.getDataString("codeBarrePatternRegex", null);
                    final String msgPattern = etapeModel.getDataString("codeBarrePatternMessage", "Le code barre n'est pas valide.");
                    final boolean optionalPattern = etapeModel.getDataBoolean("codeBarrePatternOptional", true);

                    // The camera scanner gets the etape as PROVIDER and returns it under that key.
                    // onActivityResult replaces the etape with it.
                    final Runnable cameraPlain = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(DetailEtape.this, ScanCBV2.class);
                            intent.putExtra("PROVIDER", etape);

                            if(regex != null) {
                                intent.putExtra("CODEBARRE_REGEX", regex);
                                intent.putExtra("CODEBARRE_REGEX_MESSAGE", msgRegex);
                                intent.putExtra("CODEBARRE_REGEX_OPTIONAL", optionalRegex);
                            }

                            intent.putExtra("CODEBARRE_CONTROLE_DEFINITION", controleDefinition);

                            if(patternField != null) {
                                intent.putExtra("CODEBARRE_PATTERN_FIELD", patternField);
                                intent.putExtra("CODEBARRE_PATTERN_SEPARATOR", patternSeparator);
                                intent.putExtra("CODEBARRE_PATTERN_REGEX", patternRegex);
                            }

                            intent.putExtra("CODEBARRE_PATTERN_MESSAGE", msgPattern);
                            intent.putExtra("CODEBARRE_PATTERN_OPTIONAL", optionalPattern);

                            startActivityForResult(intent, R.id.detBtCodeBarre);
                            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        }
                    };

                    // The reader variant gets the etape under ETAPE. Both variants report to the
                    // detBtCodeBarre request code.
                    final Runnable cameraList = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(DetailEtape.this, ScanCBDouchette.class);
                            intent.putExtra("ETAPE", etape);

                            if(regex != null) {
                                intent.putExtra("CODEBARRE_REGEX", regex);
                                intent.putExtra("CODEBARRE_REGEX_MESSAGE", msgRegex);
                                intent.putExtra("CODEBARRE_REGEX_OPTIONAL", optionalRegex);
                            }

                            intent.putExtra("CODEBARRE_CONTROLE_DEFINITION", controleDefinition);

                            if(patternField != null) {
                                intent.putExtra("CODEBARRE_PATTERN_FIELD", patternField);
                                intent.putExtra("CODEBARRE_PATTERN_SEPARATOR", patternSeparator);
                                intent.putExtra("CODEBARRE_PATTERN_REGEX", patternRegex);
                            }

                            intent.putExtra("CODEBARRE_PATTERN_MESSAGE", msgPattern);
                            intent.putExtra("CODEBARRE_PATTERN_OPTIONAL", optionalPattern);

                            startActivityForResult(intent, R.id.detBtCodeBarre);
                            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        }
                    };

                    // A saved PHOTO or READER choice skips the dialog. An empty value asks every
                    // time.
                    String mode = PreferenceStore.getSetting(this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE");
                    if( mode.equals("PHOTO")  ){
                        cameraPlain.run();
                        break;
                    }
                    if( mode.equals("READER") ){
                        cameraList.run();
                        break;
                    }

                    final CustomDialog dialog = new CustomDialog(this);
                    dialog.setDialogTitle(getString(R.string.detail_etape_cb_dialog_title));

                    dialog.setDialogMessage(getString(R.string.detail_etape_cb_dialog_choose_mode_body));

                    final CheckBox box = new CheckBox(this);
                    box.setText(getString(R.string.se_souvenir_de_mon_choix));
                    dialog.setCustomView(box);

                    dialog.setPositiveButton(getString(R.string.detail_etape_cb_dialog_choose_mode_camera), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (box.isChecked()) {
                                PreferenceStore.putSetting(DetailEtape.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "PHOTO");
                            }
                            else {
                                // Leaving the box unchecked stores an empty value, which clears
                                // any earlier saved choice.
                                PreferenceStore.putSetting(DetailEtape.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "");
                            }
                            cameraPlain.run();
                        }
                    });

                    dialog.setNegativeButton(getString(R.string.detail_etape_cb_dialog_choose_mode_bt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (box.isChecked()) {
                                PreferenceStore.putSetting(DetailEtape.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "READER");
                            }
                            else {
                                PreferenceStore.putSetting(DetailEtape.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "");
                            }
                            cameraList.run();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.detBtEvt:
                // The event list opens without a result callback, so the counters are not
                // refreshed when it closes.
                if(etape.getState() == 4 || (etapeModel.getDataFlag("buttons.event") == false && etapeModel.getDataFlag("buttons.eventList") == true)) {
                    Intent intent = new Intent(this, ListeEvtActivity.class);
                    intent.putExtra("ETAPE", etape.getSubEtape(0));
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
                else {

                    // With no recorded events yet, the event chooser opens directly.
                    if (etape.getChangeList().size() == 0) {
                        chooseEvent("ETAPE");
                        break;
                    }
                    DialogHelper.showConfirmDialogWithLabels(getString(R.string.detail_etape_evenements_dialog_title), getString(R.string.detail_etape_evenements_dialog_body), this,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    chooseEvent("ETAPE");
                                }
                            },
                            getString(R.string.nouveau),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DetailEtape.this, ListeEvtActivity.class);
                                    // In one-by-one planning the list gets the whole grouped
                                    // etape. Otherwise it gets sub-etape 0.
                                    if (etape.hasSubEtapes() && planningMode)
                                        intent.putExtra("ETAPE", etape);
                                    else
                                        intent.putExtra("ETAPE", etape.getSubEtape(0));

                                    startActivity(intent);
                                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                }
                            },
                            getString(R.string.liste)
                    );
                }
                break;

            // Opens the full goods list. Its result only refreshes the counters.
            case R.id.layoutPleinEcranMarchandises:
                Intent intentMarch = new Intent(getApplicationContext(), ActivityListMarchandises.class);
                intentMarch.putExtra("ETAPE", etape);
                startActivityForResult(intentMarch, R.id.layoutPleinEcranMarchandises);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                break;

            case R.id.detBtSignature:
                Intent intentSignature = new Intent(this, SignatureActivity.class);
                startActivityForResult(intentSignature, R.id.detBtSignature);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                break;

            // Driver assignment is handled by the etape itself. prepareResult below passes the
            // etape back.
            case R.id.detBtAffecte:
                etape.chooseChauffeur(this);
                break;
        }

        prepareResult();
    }

    /**
     * Merges what a child screen returns and then refreshes status and counters. It first reloads
     * from the launching intent that prepareResult keeps current, without auto-start. Any returned
     * ETAPE then replaces the etape, or only the matching sub-etape when a plain sub-etape comes
     * back to a grouped one. The per-request handling follows. Every path ends by writing the
     * etape into the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Quoi qu'il en soit, on recharge l'étape
        loadEtape(getIntent(), false);

        if(data != null) {
            if(data.hasExtra("forceIsFromMassification") == true) {
                boolean forceIsFromMassification = data.getBooleanExtra("forceIsFromMassification", false);
            }

            // A returned ETAPE takes priority over the reloaded copy.
            Intent newRetIntent = data;
            Parcelable updatedParcel = newRetIntent.getParcelableExtra("ETAPE");
            if (updatedParcel != null) {
                Etape updatedEtape = (Etape) updatedParcel;
                // The updated etape is a child one
                if (etape.hasSubEtapes() && updatedEtape.hasSubEtapes() == false) {
                    int indexEtape = Etape.indexOfEtape(etape.getSubEtapes(), updatedEtape);
                    // The index from Etape.indexOfEtape is checked against the list bounds. A
                    // sub-etape that is not found leaves the list unchanged.
                    if (indexEtape >= 0 && indexEtape < etape.getSubEtapes().size()) {
                        updatedEtape.isChildEtape = true;
                        etape.getSubEtapes().set(indexEtape, updatedEtape);
                    }
                } else {
                    etape = updatedEtape;
                }
            }
        }

        switch(requestCode) {
            case R.id.detBtLstPhoto:
                updateIndicators();
                break;
            // The scanner's PROVIDER etape carries the new scans. It becomes the current etape,
            // becomes the open scenario dialog's data source, and a sync is scheduled.
            case R.id.detBtCodeBarre:
                if(data != null) {
                    Parcelable scanCB = data.getParcelableExtra("PROVIDER");
                    if (scanCB != null) {
                        etape = (Etape) scanCB;
                        ScenarioDialogActivity dlg = getScenarioDialog();
                        if (dlg != null)
                            dlg.setDataSource(etape);

                        prepareResult();
                    }
                }

                updateIndicators();
                TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 5);
                break;
            case R.id.detBtLstScan:
            case R.id.layoutPleinEcranMarchandises:
                updateIndicators();
                break;
            case R.id.detBtLstEvt:
                updateIndicators();
                break;
            case R.id.detBtDebut:
                if(data != null) {
                    // NFC validation: SCAN_RESULT must parse as JSON and its code must equal the
                    // debut scan config's code. Example: {"code":"K1"} against a config with code
                    // K1 and evt E is valid, so event E is recorded with the scan JSON plus tagId.
                    // Then the start flow goes on. Anything else shows an error.
                    if (data.hasExtra("TYPE") && data.getStringExtra("TYPE").equals("NFC")) {
                        if (data.hasExtra("SCAN_RESULT")) {
                            String code = data.getStringExtra("SCAN_RESULT");

                            boolean isValid = false;
                            try {
                                JSONObject temp = new JSONObject(code);
                                JSONObject scan = etapeModel.getDebutScan();
                                if (temp.has("code") && scan.has("code")) {
                                    String requiredCode = scan.getString("code");
                                    isValid = temp.getString("code").equals(requiredCode);

                                    if (isValid) {
                                        if (scan.has("evt")) {
                                            if (data.hasExtra("TAG_ID")) {
                                                temp.put("tagId", data.getStringExtra("TAG_ID"));
                                            }
                                            etape.applyChangeWithText(scan.getString("evt"), temp.toString());
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (isValid) {
                                startStepWithScenario();
                            } else {
                                DialogHelper.showMessage(getString(R.string.detail_etape_code_non_valide_dialog_title), getString(R.string.detail_etape_nfc_non_valide_dialog_body), DetailEtape.this);
                            }
                        }
                        // The NFC path never falls through to the barcode check, even when
                        // SCAN_RESULT is missing.
                        break;
                    }

                    // Barcode validation uses the same code rule, but records the raw SCAN_RESULT
                    // text with the event.
                    if (data.hasExtra("SCAN_RESULT")) {
                        String code = data.getStringExtra("SCAN_RESULT");

                        boolean isValid = false;
                        try {
                            JSONObject temp = new JSONObject(code);
                            JSONObject scan = etapeModel.getDebutScan();
                            if (temp.has("code") && scan.has("code")) {
                                String requiredCode = scan.getString("code");
                                isValid = temp.getString("code").equals(requiredCode);

                                if (isValid) {
                                    if (scan.has("evt")) {
                                        etape.applyChangeWithText(scan.getString("evt"), code);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (isValid) {
                            startStepWithScenario();
                        }
                        else {
                            DialogHelper.showMessage(getString(R.string.detail_etape_code_non_valide_dialog_title), getString(R.string.detail_etape_code_barre_non_valide_dialog_body), DetailEtape.this);
                        }
                    }
                }
                break;
            // The same two validations as for start, against the fin scan config, leading into
            // endStepWithScenario.
            case R.id.detBtFin:
                if(data != null) {
                    if (data.hasExtra("TYPE") && data.getStringExtra("TYPE").equals("NFC")) {
                        if (data.hasExtra("SCAN_RESULT")) {
                            String code = data.getStringExtra("SCAN_RESULT");

                            boolean isValid = false;
                            try {
                                JSONObject temp = new JSONObject(code);
                                JSONObject scan = etapeModel.getFinScan();
                                if (temp.has("code") && scan.has("code")) {
                                    String requiredCode = scan.getString("code");
                                    isValid = temp.getString("code").equals(requiredCode);

                                    if (isValid) {
                                        if (scan.has("evt")) {
                                            if (data.hasExtra("TAG_ID")) {
                                                temp.put("tagId", data.getStringExtra("TAG_ID"));
                                            }
                                            etape.applyChangeWithText(scan.getString("evt"), temp.toString());
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (isValid) {
                                endStepWithScenario();
                            } else {
                                DialogHelper.showMessage(getString(R.string.detail_etape_code_non_valide_dialog_title), getString(R.string.detail_etape_nfc_non_valide_dialog_body), DetailEtape.this);
                            }
                        }
                        break;
                    }

                    if (data.hasExtra("SCAN_RESULT")) {
                        String code = data.getStringExtra("SCAN_RESULT");

                        boolean isValid = false;
                        try {
                            JSONObject temp = new JSONObject(code);
                            JSONObject scan = etapeModel.getFinScan();
                            if (temp.has("code") && scan.has("code")) {
                                String requiredCode = scan.getString("code");
                                isValid = temp.getString("code").equals(requiredCode);

                                if (isValid) {
                                    if (scan.has("evt")) {
                                        etape.applyChangeWithText(scan.getString("evt"), code);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (isValid) {
                            endStepWithScenario();
                        }
                        else {
                            DialogHelper.showMessage(getString(R.string.detail_etape_code_non_valide_dialog_title), getString(R.string.detail_etape_code_barre_non_valide_dialog_body), DetailEtape.this);
                        }
                    }
                }
                break;
            case R.id.detBtPhoto:
                if(data != null)
                {
                    ArrayList<String> pictures = data.getStringArrayListExtra("filePaths");

                    // New photos always go through the photo type choice before they are attached.
                    if (pictures != null && pictures.size() > 0){
                        choosePhotoType(pictures);
                    }
                }
                break;
            case R.id.detBtSignature:
                if(data != null)
                {
                    String signaturePath = data.getStringExtra("filePath");
                    if(signaturePath != null && !signaturePath.equals(""))
                    {
                        // The signature is attached as a SIGNATURE link with the signer text from
                        // ph_infos.
                        String nomSignataire =  data.getStringExtra("ph_infos");
                        ArrayList<String> listSig = new ArrayList<String>();
                        listSig.add(signaturePath);
                        etape.addLinks(listSig, "SIGNATURE", nomSignataire);
                        updateIndicators();
                    }
                }
            break;
        }

        // dans tous les cas, on force la mise à jour du résultat
        resultIntent.putExtra("ETAPE", etape);
        // resultIntent may have been recreated by prepareResult during the reload, so both values
        // are written again here.
        resultIntent.putExtra("forceIsFromMassification", forceFromMassification);

        setResult(RESULT_OK, resultIntent);

        updateStatusButtons();
        updateIndicators();
    }

    /**
     * Asks for a type for the new photos and attaches them with addPhotos under the chosen key.
     * Types come from the config's key and lib entries, or default to RECEP and MARCHANDISE. The
     * dialog cannot be dismissed by tapping outside: the user picks a type or presses cancel,
     * which drops the photos.
     */
    private void choosePhotoType(final ArrayList<String> pictures) {
        final SaisieEtapeActivity.ItemList dialogItems = new SaisieEtapeActivity.ItemList();
        // A config entry missing key or lib is skipped, with the error printed.
        JSONArray photoTypes = etapeModel.getPhotoTypes();
        if (photoTypes != null && photoTypes.length() > 0) {
            int count = photoTypes.length();
            for(int i=0; i<count; ++i) {
                try {
                    JSONObject block = photoTypes.getJSONObject(i);
                    dialogItems.addEntry(block.getString("key"), block.getString("lib"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            dialogItems.addEntry("RECEP", getString(R.string.detail_etape_choix_type_photo_dialog_recepisse));
            dialogItems.addEntry("MARCHANDISE", getString(R.string.detail_etape_choix_type_photo_dialog_marchandise));
        }
        final ArrayAdapter<SaisieEtapeActivity.KeyValue> adaptateur = new ArrayAdapter<SaisieEtapeActivity.KeyValue>(this, android.R.layout.simple_expandable_list_item_1, dialogItems);

        //Create ListView Then bind adapter
        ListView list = new ListView(this);
        list.setAdapter(adaptateur);
        list.setBackgroundColor(Color.WHITE);

        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCustomViewWithScroll(list, false); //finally setup the list

        dialog.setDialogTitle(getString(R.string.detail_etape_choix_type_photo_dialog_title));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        // On crée un écouteur de clic sur un item
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                String photoType = dialogItems.get(arg2).getKey();

                addPhotos(pictures, photoType);

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Starts the start-of-step flow. Without configured start events: a yes or no confirm, then an
     * optional scan, then startStepWithScenario. With one start event its scenario runs directly,
     * and with several the user picks one from a list. Refusing or cancelling re-enables the
     * button and reports START as cancelled, which finishes an activity launched for START.
     */
    private void startStep() {
        ArrayList<JSONObject> debutEvents = etapeModel.getDebutEvents();
        final boolean rqScan = etapeModel.isDebutScanMandatory();
        if(debutEvents.isEmpty() == true) {
            String body = getString(R.string.detail_etape_debut_dialog_body);
            if(rqScan)
                body += "\n(" + getString(R.string.scan_requis) + ")";
            // Yes re-enables the button first, so a failed or abandoned scan does not leave start
            // disabled.
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    debutButton.setEnabled(true);

                    if(rqScan) {
                        JSONObject defScan = etapeModel.getDebutScan();
                        String scanLabel = null;
                        if(defScan.has("label")) {
                            try {
                                scanLabel = defScan.getString("label");
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = null;
                        try {
                            // An NFC scan type opens NfcActivity with the configured tags. Any
                            // other type, or an error while reading the config, falls back to
                            // ScanCB. Both return to the detBtDebut case of onActivityResult.
                            if (defScan.has("type") && defScan.getString("type").equals("NFC")) {
                                intent = new Intent(DetailEtape.this, NfcActivity.class);
                                intent.putExtra("TYPE", "NFC");

                                if (defScan.has("tags") == true) {
                                    ArrayList<String> tagList = new ArrayList<>();
                                    JSONArray tagArray = defScan.getJSONArray("tags");
                                    int length = tagArray.length();
                                    for (int tagIndex = 0; tagIndex < length; ++tagIndex) {
                                        String tag = tagArray.getString(tagIndex);
                                        tagList.add(tag);
                                    }
                                    if (tagList.size() > 0 ) {
                                        intent.putExtra("TAGS", tagList.toArray(new String[tagList.size()]));
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (intent == null)
                            intent = new Intent(DetailEtape.this, ScanCB.class);
                        intent.putExtra("SCAN_MODE", "SCAN_AND_RETURN");
                        if(scanLabel != null)
                            intent.putExtra("SCAN_LABEL", scanLabel);

                        intent.putExtra("ETAPE", etape);

                        startActivityForResult(intent, R.id.detBtDebut);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                    else {
                        startStepWithScenario();
                    }
                }
            };
            // A no answer passes cancelled true, so even in GroupDebutFin mode the launched
            // activity finishes instead of waiting for END.
            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    advanceStep(StepPhase.START, true);
                    debutButton.setEnabled(true);
                }
            };
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    advanceStep(StepPhase.START, true);
                    debutButton.setEnabled(true);
                }
            };
            DialogHelper.showConfirmDialogWithCancel(getString(R.string.detail_etape_debut_dialog_title), body, DetailEtape.this, yes, getString(R.string.oui), no, getString(R.string.non), cancel);
        } else {

            JSONArray events = EventTable.loadEvents(DetailEtape.this);
            final SaisieEtapeActivity.ItemList eventList = new SaisieEtapeActivity.ItemList();
            try {
                // The single event must exist in the event table. Its scenario is launched once
                // per matching table entry, and an unknown code does nothing.
                if (debutEvents.size() == 1) {
                    String evt = debutEvents.get(0).getString("EVT_CODE");
                    for (int i = 0; i < events.length(); i++) {
                        final JSONObject jo = events.getJSONObject(i);
                        if (jo.getString("EVT_CODE").equals(evt)) {
                            launchScenario(evt, true, false, launchPhase == StepPhase.START);
                        }
                    }
                } else {
                    // Only events found in the table are listed, and a config EVT_LIB overrides
                    // the table label.
                    int count = debutEvents.size();
                    for (int j = 0; j < count; ++j) {
                        JSONObject code = debutEvents.get(j);
                        for (int i = 0; i < events.length(); i++) {
                            final JSONObject jo = events.getJSONObject(i);
                            final String ass = jo.getString("EVT_CODE");
                            final String code2 = code.getString("EVT_CODE");
                            if (ass.equals(code2)) {
                                String eventLabel = code.has("EVT_LIB") == true ? code.getString("EVT_LIB") : jo.getString("EVT_LIB");
                                eventList.addEntry(code2, eventLabel);
                                break;
                            }
                        }
                    }
                    final ArrayAdapter<SaisieEtapeActivity.KeyValue> adaptateur = new ArrayAdapter<SaisieEtapeActivity.KeyValue>(this, android.R.layout.simple_expandable_list_item_1, eventList);
                    //Create ListView Then bind adapter
                    ListView list = new ListView(this);
                    list.setAdapter(adaptateur);
                    list.setBackgroundColor(Color.WHITE);

                    //now we will create our CustomDialog
                    final CustomDialog dialog = new CustomDialog(DetailEtape.this);
                    dialog.setCustomViewWithScroll(list, false); //finally setup the list

                    dialog.setDialogTitle(getString(R.string.detail_etape_debut_choix_evt_dialog_title));
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            advanceStep(StepPhase.START, true);
                            debutButton.setEnabled(true);
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                advanceStep(StepPhase.START, true);
                                debutButton.setEnabled(true);
                            }
                    });
                    // On crée un écouteur de clic sur un item
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                long arg3) {
                            // The chosen event's scenario runs and the dialog closes. The START
                            // phase is completed later through onScenarioSaved.
                            String evt = eventList.get(arg2).getKey();

                            launchScenario(evt, true, false, launchPhase == StepPhase.START);
                            dialog.dismiss();

                            debutButton.setEnabled(true);
                        }
                    });
                    dialog.show();
                }
            } catch (JSONException x) {
                x.printStackTrace();
            }
        }
    }


    /**
     * Validates the start. When sub-etape 0 names an ET_SCENARIO_DEB that the cache has, the
     * scenario dialog must be validated first. Cancelling it leaves the etape unchanged. Without a
     * scenario, the start is applied directly.
     */
    private void startStepWithScenario() {
        final String scenarioToStart = etape.getSubEtape(0).resolve("ET_SCENARIO_DEB");
        final boolean scenarioAvailable = ((scenarioToStart != null) && ScenarioCache.getInstance().isScenarioAvailable(this, scenarioToStart));
        if (scenarioAvailable == true) {
            final ScenarioDialogActivity dialog = new ScenarioDialogActivity(this, scenarioToStart, etape);
            setScenarioDialog(dialog);
            dialog.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    // onStartValidated may already call endStep in GroupDebutFin mode.
                    // completeStep(START) then moves launchPhase to END, so those end dialogs can
                    // finish the activity.
                    DetailEtape.this.onStartValidated(dialog);
                    dlg.dismiss();

                    completeStep(StepPhase.START);
                }
            });

            dialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            });
            dialog.show();
        }
        else {
            onStartValidated((ScenarioDialogActivity)null);
            completeStep(StepPhase.START);
        }
    }

    /**
     * Records state 2 with the scenario data, refreshes the buttons and the result, and goes
     * straight into the end flow for GroupDebutFin, where one button covers both.
     */
    @Override
    protected void onStartValidated(final ScenarioDialogActivity dialog) {
        // Valide le statut de début
        etape.applyChangeAt(2, dialog);

        // On refraichie l'affichage
        updateStatusButtons();

        // on informe le parent du changement
        prepareResult();

        // Et on termine l'étape s'il s'agit d'un statut groupé.
        if(etapeModel.getClotureType() == RuleConfig.ClotureType.GroupDebutFin) {
            endStep();
        }
    }

    /**
     * Asks a second time before the end scenario is validated. Yes closes both dialogs and applies
     * the end. Dismissing the confirmation leaves the scenario dialog open.
     */
    private void confirmScenarioEnd(final DialogInterface currentDlg, final ScenarioDialogActivity dialog) {
        // Demande une confirmation
        DialogInterface.OnClickListener confirmYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                confirmationAccepted = true;
                dlg.dismiss();
                currentDlg.dismiss();
                DetailEtape.this.onEndValidated(dialog);
            }
        };
        DialogHelper.showConfirmDialog(getString(R.string.detail_etape_confirmation_dialog_title), getString(R.string.detail_etape_confirmation_dialog_body), DetailEtape.this, confirmYes);
    }

    /**
     * When the scenario asks to be removed afterwards, re-enters the end flow as cancelled. The
     * cancelled flag skips the relaunch branch in finishStep, so it cannot loop back here. Other
     * parameters are not used.
     */
    @Override
    protected void relaunchScenario(final String evt, final String eventLabel, final StringResolver sr, final boolean notify, final boolean removeAfter, final boolean needEntity, final Runnable validation) {
        if(removeAfter) {
            finishStep(true);
        }
    }

    private void endStep() {

        finishStep(false);

    }

    /**
     * Decides how to end the step. A plain etape with pending sends relaunches its last active
     * group's scenario. A group whose sub-etapes all have an active end group runs the end
     * scenario with an empty event. Otherwise the fin event config applies: none gives a confirm,
     * an optional scan and endStepWithScenario. One event launches directly, and several show a
     * list.
     */
    private void finishStep(boolean cancelled) {
        boolean allSubEtapesEnd = false;
        boolean someSubEtapesEnd = false;

        // on identifie automatiquement la fin du scenario
        if(etape.hasSubEtapes()) {
            // allSubEtapesEnd is true only when every sub-etape has a last active group.
            // someSubEtapesEnd marks at least one.
            allSubEtapesEnd = true;
            for(Etape etape : this.etape.getSubEtapes()) {
                if(etape.getLastActiveGroup() == null)
                    allSubEtapesEnd = false;
                else
                    someSubEtapesEnd = true;
            }
        }
        else if (cancelled == false &&  etape.needsSending() == true){
            // Skipped when cancelled, which breaks the cycle with relaunchScenario.
            final Event lastGroup = etape.getLastActiveGroup();
            if(lastGroup != null) {
                launchScenario(lastGroup.state, null, etape, false, true, launchPhase == StepPhase.END, null);
                return;
            }
        }

        if(allSubEtapesEnd == true) {
            launchScenario("", false, true, launchPhase == StepPhase.END);
            return;
        }

        ArrayList<JSONObject> finEvents = etapeModel.getFinEvents();
        final boolean rqScan = etapeModel.isFinScanMandatory();

        if(finEvents.size() == 0) {
            String body = getString(R.string.detail_etape_fin_dialog_body);
            // The photo hint is added unless the closure type is GroupFin.
            if(etapeModel.getClotureType() != RuleConfig.ClotureType.GroupFin)
                body += "\n" + getString(R.string.detail_etape_fin_dialog_body_photos);
            if(rqScan)
                body += "\n(" + getString(R.string.scan_requis) + ")";
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finButton.setEnabled(true);

                    if(rqScan) {
                        JSONObject defScan = etapeModel.getFinScan();
                        String scanLabel = null;
                        if(defScan.has("label")) {
                            try {
                                scanLabel = defScan.getString("label");
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = null;
                        try {
                            if (defScan.has("type") && defScan.getString("type").equals("NFC")) {
                                intent = new Intent(DetailEtape.this, NfcActivity.class);
                                intent.putExtra("TYPE", "NFC");

                                if (defScan.has("tags") == true) {
                                    ArrayList<String> tagList = new ArrayList<>();
                                    JSONArray tagArray = defScan.getJSONArray("tags");
                                    int length = tagArray.length();
                                    for (int tagIndex = 0; tagIndex < length; ++tagIndex) {
                                        String tag = tagArray.getString(tagIndex);
                                        tagList.add(tag);
                                    }
                                    if (tagList.size() > 0 ) {
                                        intent.putExtra("TAGS", tagList.toArray(new String[tagList.size()]));
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (intent == null)
                            intent = new Intent(DetailEtape.this, ScanCB.class);
                        intent.putExtra("SCAN_MODE", "SCAN_AND_RETURN");
                        if(scanLabel != null)
                            intent.putExtra("SCAN_LABEL", scanLabel);

                        intent.putExtra("ETAPE", etape);

                        startActivityForResult(intent, R.id.detBtFin);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                    else {
                        endStepWithScenario();
                    }
                }
            };
            // No counts as completing END, so an activity launched for END finishes.
            DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    completeStep(StepPhase.END);
                    finButton.setEnabled(true);
                }
            };
            DialogHelper.showConfirmDialogWithLabels(getString(R.string.detail_etape_fin_dialog_title), body, DetailEtape.this, yes, getString(R.string.oui), no, getString(R.string.non));
        } else {
            if (finEvents.size() == 1) {
                try {
                    finButton.setEnabled(true);
                    launchScenario(finEvents.get(0).getString("EVT_CODE"), false, true, launchPhase == StepPhase.END);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                JSONArray events = EventTable.loadEvents(DetailEtape.this);
                final SaisieEtapeActivity.ItemList eventList = new SaisieEtapeActivity.ItemList();
                try {
                    int count = finEvents.size();
                    for (int j = 0; j < count; ++j) {
                        JSONObject code = finEvents.get(j);
                        for (int i = 0; i < events.length(); i++) {
                            final JSONObject jo = events.getJSONObject(i);
                            final String ass = jo.getString("EVT_CODE");
                            final String code2 = code.getString("EVT_CODE");
                            if (ass.equals(code2)) {
                                String button = code.has("EVT_LIB") == true ? code.getString("EVT_LIB") : jo.getString("EVT_LIB");

                                // When some sub-etapes already ended, labels get the "complete
                                // scenario" prefix.
                                if(someSubEtapesEnd == true)
                                    button = getString(R.string.detail_etape_completer_scenario) + " " + button;

                                eventList.addEntry(code2, button);
                                break;
                            }
                        }
                    }
                } catch (JSONException x) {
                    x.printStackTrace();
                }
                final ArrayAdapter<SaisieEtapeActivity.KeyValue> adaptateur = new ArrayAdapter<SaisieEtapeActivity.KeyValue>(this, android.R.layout.simple_expandable_list_item_1, eventList);
                //Create ListView Then bind adapter
                ListView list = new ListView(this);
                list.setAdapter(adaptateur);
                list.setBackgroundColor(Color.WHITE);

                //now we will create our CustomDialog
                final CustomDialog dialog = new CustomDialog(DetailEtape.this);
                dialog.setCustomViewWithScroll(list, false); //finally setup the list

                dialog.setDialogTitle(getString(R.string.detail_etape_fin_choix_evt_dialog_title));
                dialog.setCancelable(true);
                // Cancelling the list also completes END and re-enables the end button.
                dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        completeStep(StepPhase.END);
                        finButton.setEnabled(true);
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            completeStep(StepPhase.END);
                            finButton.setEnabled(true);
                        }
                });

                // On crée un écouteur de clic sur un item
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        String evt = eventList.get(arg2).getKey();

                        launchScenario(evt, false, true, launchPhase == StepPhase.END);
                        dialog.dismiss();
                        finButton.setEnabled(true);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Validates the end. An available ET_SCENARIO_FIN from sub-etape 0 must be validated and then
     * confirmed. Otherwise onEndValidated runs at once.
     */
    private void endStepWithScenario() {
        final String endScenario = etape.getSubEtape(0).resolve("ET_SCENARIO_FIN");
        final boolean scenarioAvailable = ((endScenario != null) && ScenarioCache.getInstance().isScenarioAvailable(this, endScenario));
        if (scenarioAvailable == true) {
            final ScenarioDialogActivity dialog = new ScenarioDialogActivity(this, endScenario, etape);
            setScenarioDialog(dialog);

            dialog.setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    // On demande une confirmation
                    confirmScenarioEnd(dlg, dialog);
                }
            });
            dialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            });
            dialog.show();
        }
        else {
            onEndValidated((ScenarioDialogActivity)null);
        }
    }

    /**
     * Records state 3 with the scenario data and refreshes. For GroupFin and GroupDebutFin it
     * closes and finishes right away when the etape is grouped or nothing remains to send.
     * Otherwise the close button stays for the user.
     */
    @Override
    protected void onEndValidated(final ScenarioDialogActivity dialog) {
        // Valide le statut de fin
        etape.applyChangeAt(3, dialog);

        // On refraichie l'affichage
        updateStatusButtons();

        // on informe le parent du changement
        prepareResult();

        // Et on termine l'étape s'il s'agit d'un statut groupé.
        if((etapeModel.getClotureType() == RuleConfig.ClotureType.GroupFin || etapeModel.getClotureType() == RuleConfig.ClotureType.GroupDebutFin) && (etape.hasSubEtapes() || etape.needsSending() == false)) {
            closeAndFinish();
        }
    }

    /**
     * Shows the closure confirm with the etape's date, start time, label, postcode and city.
     * Closing marks the state closed and finishes. Cancelling re-enables the close button.
     */
    private void confirmClosure() {
        String body = getString(R.string.detail_etape_cloture_dialog_body, etape.resolve("ET_DATE"), etape.resolve("ET_HEURE_DEB"),
                etape.resolve("ET_LIB") + "\n" + etape.resolve("ET_CP") + " " + etape.resolve("ET_VILLE")
        );
        DialogInterface.OnClickListener clotureDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeAndFinish();
            }
        };
        DialogInterface.OnClickListener clotureDialogCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cloturerButton.setEnabled(true);
            }
        };

        DialogHelper.showConfirmDialogWithLabels(getString(R.string.detail_etape_cloture_dialog_title), body, DetailEtape.this,
                clotureDialogListener, getString(R.string.cloturer),
                clotureDialogCancelListener, getString(R.string.annuler));
    }

    /**
     * Sets state 4, refreshes the buttons, publishes the result and finishes, in that order, so
     * the caller receives the closed etape.
     */
    protected void closeAndFinish() {
        // On valide le statut clôturé
        etape.applyStateAt(4);

        // On refraichie l'affichage
        updateStatusButtons();

        // on informe le parent du changement
        prepareResult();

        // On force la fin de l'activité
        finishWithAnimation();
    }

    /**
     * Lists the configured custom events whose EVT_TYPE equals eventGroup or is absent, if they
     * exist in the event table, and launches the chosen one. No config or an empty table shows a
     * "no event" message.
     */
    private void chooseEvent(final String eventGroup) {
        final JSONArray events = EventTable.loadEvents(this);
        final ArrayList<JSONObject> events2 = etapeModel.getCustomEvents();
        if(events2 == null || events2.size() < 1 || events.length() < 1) {
            DialogHelper.showMessage(getString(R.string.etape_evt_aucun_titre), getString(R.string.etape_evt_aucun_msg), this);
            return;
        }

        try {

            final SaisieEtapeActivity.ItemList eventList = new SaisieEtapeActivity.ItemList();

            int count = events2.size();
            for (int j = 0; j < count; ++j) {
                JSONObject code = events2.get(j);
                // Entries without EVT_TYPE match every group, and a config EVT_LIB overrides the
                // table label.
                if (code.has("EVT_TYPE") == false || code.getString("EVT_TYPE").equals(eventGroup)) {
                    for (int i = 0; i < events.length(); i++) {
                        final JSONObject jo = events.getJSONObject(i);
                        final String ass = jo.getString("EVT_CODE");
                        final String code2 = code.getString("EVT_CODE");
                        if (ass.equals(code2)) {
                            eventList.addEntry(code2, code.has("EVT_LIB")==true?code.getString("EVT_LIB") : jo.getString("EVT_LIB"));
                            break;
                        }
                    }
                }
            }
            final ArrayAdapter<SaisieEtapeActivity.KeyValue> adaptateur = new ArrayAdapter<SaisieEtapeActivity.KeyValue>(this, android.R.layout.simple_expandable_list_item_1, eventList);
            //Create ListView Then bind adapter
            ListView list = new ListView(this);
            list.setAdapter(adaptateur);
            list.setBackgroundColor(Color.WHITE);

            //now we will create our CustomDialog
            final CustomDialog dialog = new CustomDialog(DetailEtape.this);
            dialog.setCustomViewWithScroll(list, false); //finally setup the list

            dialog.setDialogTitle(getString(R.string.choisir_l_evenement));
            dialog.setCancelable(true);
            dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            // On crée un écouteur de clic sur un item
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    String evt = eventList.get(arg2).getKey();

                    launchScenario(evt);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (JSONException x) {
            x.printStackTrace();
        }
    }

    /**
     * Finishes when the state change ends the work: right away for a plain etape, and for a
     * grouped one only when every sub-etape has reached state 4. Example: states 4, 4 and 3 keep
     * the screen open.
     */
    @Override
    protected void onEtapeStateChanged() {
        if(etape.hasSubEtapes()) {
            boolean allSubEtapesEnd = true;
            for (Etape etape : this.etape.getSubEtapes())
                if (allSubEtapesEnd == true && etape.getState() < 4)
                    allSubEtapesEnd = false;

            if (allSubEtapesEnd == true)
                finishWithAnimation();
        }
        else
            finishWithAnimation();
    }

    /**
     * Never consumes touch events, so the views keep their default handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
