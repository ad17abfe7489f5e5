/*
 * Drives a scan-and-confirm screen for card barcodes, read either through an on-screen camera view
 * or through broadcasts from a built-in laser reader. Each barcode is looked up by a background
 * task, and the returned order JSON, with its "etapes" array, fills a scanned layout with three
 * tabs. Long presses on the confirm buttons queue PendingEvent objects, which savePendingEvents
 * writes as "table_evt" rows before scheduling a sync and going back to scanning. scanState
 * (SCANNING, then LOADING, then SCANNED, and back) is the state every listener checks, and
 * applyScanState makes the views, cameras and receiver match it. commandeJson, currentBarcode and
 * eventDate are set by loading, read by the confirm and save paths, and kept across recreation
 * through the saved instance state.
 */
package calnevio.truckaccess.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.CameraScanView;
import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CommonDataLoader;
import calnevio.truckaccess.tools.PreferenceStore;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppressions cover the getDeviceId call in PendingEvent and the SimpleDateFormat
 * instances built without an explicit locale.
 */
@SuppressLint({"HardwareIds", "SimpleDateFormat"})
public class FlashageAgentDeQuai extends BaseActivity {
    // Chosen once in onCreate from the "barcodeMode" setting. OPTICAL drives the two
    // CameraScanView instances; MIO_LASER uses feedbackReceiver instead and never starts the
    // cameras.
    enum ScanMode {
        OPTICAL,
        MIO_LASER
    }

    private ScanMode scanMode = ScanMode.OPTICAL;
    private LinearLayout scannedLayout;
    private CameraScanView barcodeCameraView;
    private ImageView barcodeImageView;
    private FrameLayout loadingOverlay;
    private TextView barcodeTextView;
    private TextView scanningModeTextView;
    private LinearLayout eventTabsLayout;
    // Set by CommandeLoadTask.applyCommande from the web service result. It may be null, and the
    // screen reaches SCANNED only when its "etapes" array is non-empty.
    private JSONObject commandeJson;
    // Events confirmed but not yet written. The list is emptied after saving, whenever SCANNING is
    // applied, and when back cancels a locked tab sequence, so unsaved events never survive a
    // return to scanning.
    private List<PendingEvent> pendingEvents;

    private EditText remorqueEditText;
    private CameraScanView remorqueCameraView;
    private ImageButton switchRemorqueModeButton;
    private ListView remorqueListView;
    // True means the trailer tab (index 1) shows the text field and the filtered list. False hides
    // them and, in optical mode, runs the trailer camera instead.
    private boolean manualEntry = true;
    private TabSwitcher tabSwitcher;

    private CheckBox palEuropeCheckBox;
    private LinearLayout remorqueListSearchLayout;

    // Used only by name: as EVT_ETAT, as the payload "name", and to build the "<name>_TARGET" key
    // searched in each etape. onActivityResult maps UMD, UMC and UMQ to tabs 0, 1 and 2.
    enum WantedAction {
        UMD,
        UMC,
        UMQ
    }


    private LinearLayout lastFlashLayout;

    private LocalDbManager dataStore;

    // Registered only in MIO_LASER mode, by applyScanState. The barcode arrives in EXTRA_TEXT of
    // the broadcast.
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("oem.android.bcr.ACTION_FEEDBACK".equals(intent.getAction())) {
                String barcode = intent.getStringExtra(Intent.EXTRA_TEXT);
                // In SCANNING the code is treated as a card and starts a load. In SCANNED on tab 1
                // it fills the trailer field, which re-runs the list filter. Anything else is
                // dropped, and during LOADING the receiver is unregistered anyway.
                if (scanState == ScanState.SCANNING) {
                    // CARD SCAN MODE
                    playSound(beepOkPlayer);
                    vibrate();
                    new CommandeLoadTask(FlashageAgentDeQuai.this).execute(new String[]{barcode});
                } else if (scanState == ScanState.SCANNED && tabSwitcher.selectedTab == 1) {
                    // REMORQUE SCAN MODE
                    playSound(beepOkPlayer);
                    remorqueEditText.setText(barcode);
                }
            }
        }
    };
    // Written by fetchCommande on the background thread and nulled when SCANNING is applied. It is
    // the card key in every event payload and the barcode reused when a search result triggers a
    // second load.
    private String currentBarcode;
    enum ScanState {SCANNING, LOADING, SCANNED}
    private ScanState scanState = ScanState.SCANNING;
    // Both players are created on a separate thread in onCreate and assigned when ready. They are
    // released in onDestroy.
    private MediaPlayer beepOkPlayer;
    private MediaPlayer beepNokPlayer;

    private TextView lastFlashSiteTextView;
    private TextView lastFlashActionView;
    private TextView lastFlashDateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Restores the fields saved by onSaveInstanceState before the views are built, so the
        // first onResume can apply the restored state.
        if (savedInstanceState != null) {
            Serializable savedState = savedInstanceState.getSerializable("STATE");
            if (savedState != null) {
                scanState = (ScanState) savedState;

                if (scanState == ScanState.LOADING) {
                    // La task de chargement ne survit pas à la recréation de l'activité
                    scanState = ScanState.SCANNING;
                }
            }

            // A malformed saved string is only logged and leaves commandeJson null. SCANNED then
            // shows no order fields.
            String commandeInfoJson = savedInstanceState.getString("COMMANDE_INFO_JSON");
            if (commandeInfoJson != null) {
                try {
                    commandeJson = new JSONObject(commandeInfoJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String restoredBarcode = savedInstanceState.getString("CURRENT_BARCODE");
            if (restoredBarcode != null) {
                currentBarcode = restoredBarcode;
            }

            // The date is stored as epoch milliseconds, so a fresh Date object is rebuilt here.
            if (savedInstanceState.containsKey("EVENT_DATE")) {
                eventDate = new Date(savedInstanceState.getLong("EVENT_DATE"));
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                beepOkPlayer = MediaPlayer.create(FlashageAgentDeQuai.this, R.raw.bipok);
                beepNokPlayer = MediaPlayer.create(FlashageAgentDeQuai.this, R.raw.bipnok);
            }
        }).start();

        setContentView(R.layout.activity_flashage_agent_de_quai);

        pendingEvents = new ArrayList<>();
        // The single store used for both "table_evt" inserts in savePendingEvents and "table_cb"
        // inserts in recordCardBarcode.
        dataStore = LocalDbManager.getHelper();

        scannedLayout = findViewById(R.id.scannedLayout);
        barcodeCameraView = findViewById(R.id.cameraScanView);
        barcodeImageView = findViewById(R.id.barcodeImageView);
        remorqueCameraView = findViewById(R.id.remorqueCameraScanView);
        barcodeTextView = findViewById(R.id.barcodeTextView);
        scanningModeTextView = findViewById(R.id.scanningModeTextView);
        eventTabsLayout = findViewById(R.id.eventTabsLayout);
        loadingOverlay = findViewById(R.id.loadingOverlayLayout);
        switchRemorqueModeButton = findViewById(R.id.switchRemorqueModeButton);
        remorqueListView = findViewById(R.id.remorqueListView);
        remorqueEditText = findViewById(R.id.remorqueEditText);
        remorqueListSearchLayout = findViewById(R.id.remorqueListSearchLayout);

        lastFlashSiteTextView = findViewById(R.id.lastFlashSiteTextView);
        lastFlashActionView = findViewById(R.id.lastFlashActionTextView);
        lastFlashDateView = findViewById(R.id.lastFlashDateTextView);
        lastFlashLayout = findViewById(R.id.lastFlashLayout);

        // The button only turns manual entry off. setManualEntry also selects tab 1, which shows
        // and starts the trailer camera in optical mode.
        switchRemorqueModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setManualEntry(false);
            }
        });

        // The keyboard is hidden on every focus change, gaining or losing, so the field is filled
        // by the list, the camera or the reader rather than by typing.
        View.OnFocusChangeListener remorqueEditTextFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard();
            }
        };
        remorqueEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        remorqueEditText.setOnFocusChangeListener(remorqueEditTextFocusListener);

        // Builds the trailer list from the "remorques" array of the common data. If any JSON step
        // fails, the adapter, the click listener and the filter are all skipped, and the list
        // stays without an adapter.
        try {
            JSONObject commonData = CommonDataLoader.loadCommonData(this);
            JSONArray remorquesJson = commonData.getJSONArray("remorques");
            final ArrayList<HashMap<String, String>> remorquesList = new ArrayList<>();

            for (int i = 0; i < remorquesJson.length(); i++) {
                // ArrayAdapter with simple_list_item_1 displays each item's toString(), so this
                // subclass renders code "A1" with lib "B" as "A1 (B)".
                HashMap<String, String> datum = new HashMap<String, String>() {
                    @Override
                    public String toString() {
                        return get("code") + " (" + get("lib") + ")";
                    }
                };
                datum.put("code", remorquesJson.getJSONObject(i).getString("code"));
                datum.put("lib", remorquesJson.getJSONObject(i).getString("lib"));
                remorquesList.add(datum);
            }

            // The adapter gets a copy because the filter calls adapter.clear(), which empties the
            // adapter's backing list. remorquesList must stay whole, since every filter pass
            // starts from it.
            final ArrayList<HashMap<String, String>> filteredList = new ArrayList<>(remorquesList);

            final ArrayAdapter<HashMap<String, String>> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_list_item_1,
                    filteredList);
            remorqueListView.setAdapter(adapter);

            remorqueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                    // Writing the code into the field fires afterTextChanged, which narrows the
                    // list to the items that match that code.
                    HashMap<String, String> selectedItem = adapter.getItem(position);
                    if (selectedItem != null) {
                        remorqueEditText.setText(selectedItem.get("code"));
                    }
                }
            });

            remorqueEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filter text and item fields are normalised the same way: lowercase, with
                    // spaces and hyphens removed. Typing "ab 12" therefore matches code "AB-12",
                    // because both become "ab12".
                    String filterText = s.toString().toLowerCase().replace(" ", "").replace("-","");
                    ArrayList<HashMap<String, String>> filtered = new ArrayList<>();

                    for (HashMap<String, String> item : remorquesList) {
                        // Filtrer sur le code OU sur le libellé
                        String code = item.get("code");
                        if (code == null) code = "";
                        code = code.toLowerCase().replace(" ", "").replace("-","");

                        String lib = item.get("lib");
                        if (lib == null) lib = "";
                        lib = lib.toLowerCase().replace(" ", "").replace("-","");

                        // An empty filter, for example after SCANNING clears the field, keeps
                        // every item.
                        if (filterText.isEmpty() || code.contains(filterText) || lib.contains(filterText)) {
                            filtered.add(item);
                        }
                    }

                    // Si la liste filtrée est vide, cacher la remorqueListView
                    if (filtered.isEmpty()) {
                        // INVISIBLE, not GONE, so the list keeps its layout space when nothing
                        // matches.
                        setViewVisibility(remorqueListView, View.INVISIBLE);
                    } else {
                        setViewVisibility(remorqueListView, View.VISIBLE);
                    }

                    // Replacing the adapter content refreshes the visible list, because
                    // ArrayAdapter notifies its views on clear and addAll by default.
                    adapter.clear();
                    adapter.addAll(filtered);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing key falls back to "optical", and any value other than exactly "MIO" selects
        // OPTICAL.
        if ("MIO".equals(AppConfig.getInstance().getStringOrDefault("barcodeMode", "optical"))) {
            scanMode = ScanMode.MIO_LASER;
        }
        else {
            scanMode = ScanMode.OPTICAL;
        }


        // Camera listeners are attached only in optical mode. In laser mode the cameras are hidden
        // and never started.
        if (scanMode == ScanMode.OPTICAL) {
            remorqueCameraView.setOnBarcodeFoundListener(new CameraScanView.OnBarcodeFoundListener() {
                @Override
                public void onBarcodeFound(String barcode) {
                    // The trailer camera acts only in SCANNED on tab 1 with manual entry off. It
                    // switches back to manual before writing the code, which stops and hides the
                    // camera and shows the field and list with the scanned value.
                    if (scanState == ScanState.SCANNED && tabSwitcher.getSelectedTab() == 1 && !manualEntry) {
                        playSound(beepOkPlayer);
                        vibrate();
                        setManualEntry(true);
                        remorqueEditText.setText(barcode);
                    }
                }
            });

            barcodeCameraView.setOnBarcodeFoundListener(new CameraScanView.OnBarcodeFoundListener() {
                @Override
                public void onBarcodeFound(String barcode) {
                    // Card results count only in SCANNING. The task's onPreExecute then moves to
                    // LOADING, which stops this camera.
                    if (scanState == ScanState.SCANNING) {
                        playSound(beepOkPlayer);
                        vibrate();
                        new CommandeLoadTask(FlashageAgentDeQuai.this).execute(new String[]{barcode});
                    }
                }
            });
        }


        Button tab1Button = findViewById(R.id.tabButton1);
        Button tab2Button = findViewById(R.id.tabButton2);
        Button tab3Button = findViewById(R.id.tabButton3);

        View tab1Layout = findViewById(R.id.tabLayout1);
        View tab2Layout = findViewById(R.id.tabLayout2);
        View tab3Layout = findViewById(R.id.tabLayout3);

        // List order fixes the indices 0, 1 and 2 used everywhere else. selectTab ties index 1 to
        // the trailer views and camera.
        List<Map.Entry<Button, View>> tabs = new ArrayList<>();
        tabs.add(new AbstractMap.SimpleEntry<>(tab1Button, tab1Layout));
        tabs.add(new AbstractMap.SimpleEntry<>(tab2Button, tab2Layout));
        tabs.add(new AbstractMap.SimpleEntry<>(tab3Button, tab3Layout));

        tabSwitcher = new TabSwitcher(tabs);


        Button confirmUnloadingButton = findViewById(R.id.confirmUnloadingButton);
        Button confirmUnloadingAndReloadButton = findViewById(R.id.confirmUnloadingAndReloadButton);
        Button confirmLoadingButton = findViewById(R.id.confirmLoadingButton);
        Button confirmSeenAtDockButton = findViewById(R.id.confirmSeenAtDockButton);
        palEuropeCheckBox = findViewById(R.id.palEuropeCheckBox);

        // A short press only shows a hint; each action is committed by a long press.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(FlashageAgentDeQuai.this,
                        "Maintenez le bouton pour valider",
                        Toast.LENGTH_SHORT).show();
            }
        };

        confirmUnloadingButton.setOnClickListener(buttonClickListener);
        confirmUnloadingAndReloadButton.setOnClickListener(buttonClickListener);
        confirmLoadingButton.setOnClickListener(buttonClickListener);
        confirmSeenAtDockButton.setOnClickListener(buttonClickListener);

        // Queues UMD, then UMQ. Each PendingEvent constructor moves eventDate forward by one
        // second, so with eventDate T the two events get T and T+1s. The checkbox gives "1" or "0"
        // as CONSIGNE. Saving and then switching to SCANNING clears the screen for the next card.
        confirmUnloadingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String pal = palEuropeCheckBox.isChecked() ? "1" : "0";
                queueEvent(new PendingEvent(FlashageAgentDeQuai.this, currentBarcode, eventDate, WantedAction.UMD, pal, ""));
                queueEvent(new PendingEvent(FlashageAgentDeQuai.this, currentBarcode, eventDate, WantedAction.UMQ, pal, ""));
                savePendingEvents();
                setScanState(ScanState.SCANNING);
                return true;
            }
        });

        // Queues only UMD, without saving. It moves to tab 1 and locks tabs 0 and 2, so the UMD
        // waits in pendingEvents until confirmLoadingButton saves it together with a UMC. A back
        // press while locked discards it.
        confirmUnloadingAndReloadButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String pal = palEuropeCheckBox.isChecked() ? "1" : "0";
                queueEvent(new PendingEvent(FlashageAgentDeQuai.this, currentBarcode, eventDate, WantedAction.UMD, pal, ""));
                tabSwitcher.selectTab(1);
                tabSwitcher.lockTab(0);
                tabSwitcher.lockTab(2);
                return true;
            }
        });

        // The trailer field text becomes REMORQUE and the event's extra, with an empty CONSIGNE.
        // After the reload button, this saves the queued UMD (time T) and this UMC (T+1s)
        // together.
        confirmLoadingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String remorque = remorqueEditText.getText().toString();
                queueEvent(new PendingEvent(FlashageAgentDeQuai.this, currentBarcode, eventDate, WantedAction.UMC, "", remorque));
                savePendingEvents();
                setScanState(ScanState.SCANNING);
                return true;
            }
        });

        // Queues a lone UMQ with no consigne or trailer, then saves and returns to scanning.
        confirmSeenAtDockButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queueEvent(new PendingEvent(FlashageAgentDeQuai.this, currentBarcode, eventDate, WantedAction.UMQ, "", ""));
                savePendingEvents();
                setScanState(ScanState.SCANNING);
                return true;
            }
        });
    }

    // The trailer field's window token is the token of the whole window, so any open keyboard is
    // hidden.
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(remorqueEditText.getWindowToken(), 0);
    }

    // onPause already unregisters in every mode. unregisterFeedbackReceiver swallows the error
    // raised when the receiver is not registered, so calling it twice is harmless.
    @Override
    protected void onDestroy() {
        if (beepOkPlayer != null) {
            beepOkPlayer.release();
        }
        if (beepNokPlayer != null) {
            beepNokPlayer.release();
        }

        if (scanMode == ScanMode.MIO_LASER) {
            unregisterFeedbackReceiver();
        }

        super.onDestroy();
    }

    // Always selects tab 1, because the flag only changes what that tab shows and whether the
    // trailer camera runs.
    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
        tabSwitcher.selectTab(1);
    }

    // Vibrates once per queued event, so the unloading button gives two pulses.
    private void queueEvent(PendingEvent pendingEvent) {
        vibrate();
        pendingEvents.add(pendingEvent);
    }

    // Does nothing when no events are queued or no order is loaded, and the events then stay
    // queued. For each event it looks for the first etape whose "<ACTION>_TARGET" is "YES" and, if
    // found, stores that etape's ET_ID_APP as ET_ID. Otherwise it stores the first etape's
    // ET_ID_COMMANDE. It then inserts the row, clears the queue and schedules a sync.
    private void savePendingEvents() {
        if (pendingEvents.size() > 0 && commandeJson != null) {
            String username = PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_CORRESP");

            // The stored EVT_DATE and EVT_HEURE use "dd/MM/yyyy" and "HH:mm:ss", while the
            // payload's HEURE uses "HHmm". For 09:05:30 these give "09:05:30" and "0905".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");

            for (PendingEvent pendingEvent : pendingEvents) {
                HashMap<String, String> evtValues = new HashMap<>();

                String payloadJson = pendingEvent.getPayload().toString();

                JSONObject relevantEtape = null;
                try {
                    JSONArray etapes = commandeJson.getJSONArray("etapes");
                    if (etapes.length() > 0) {
                        for (int i=0; i<etapes.length(); i++) {
                            JSONObject jsonObject = etapes.getJSONObject(i);
                            // For a UMC event the key is "UMC_TARGET". Only the literal value
                            // "YES" matches.
                            String targetKey = pendingEvent.getAction().name() + "_TARGET";
                            if (jsonObject.has(targetKey) && jsonObject.getString(targetKey).equals("YES")) {
                                relevantEtape = jsonObject;
                                break;
                            }
                        }

                        // UMD saves the matched etape's ET_REMORQUE under the unloading key, when
                        // an etape matched. UMC saves the typed trailer under
                        // "FLASHAGE_QUAI_CHARGE_LAST_REMORQUE", which applyCommande reads to
                        // prefill the field on the next load. UMQ saves nothing. A JSONException
                        // here, for example a missing ET_REMORQUE, only skips the rest of this
                        // block, and the row is still inserted.
                        switch (pendingEvent.getAction()) {
                            case UMD:
                                if (relevantEtape != null) {
                                    PreferenceStore.putSetting(this, PreferenceStore.STRING, "FLASHAGE_QUAI_DECHARGE_LAST_REMORQUE",
                                            relevantEtape.getString("ET_REMORQUE"));
                                }
                                break;
                            case UMC:
                                PreferenceStore.putSetting(this, PreferenceStore.STRING, "FLASHAGE_QUAI_CHARGE_LAST_REMORQUE",
                                        pendingEvent.getExtra());
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Exactly one link key is set when etapes is non-empty: ET_ID for a matched etape,
                // otherwise EVT_ET_ID_COMMANDE. With an empty etapes array neither is set.
                if (relevantEtape != null) {
                    try {
                        evtValues.put("ET_ID", relevantEtape.getString("ET_ID_APP"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONArray etapes = commandeJson.getJSONArray("etapes");
                        if (etapes.length() > 0) {
                            evtValues.put("EVT_ET_ID_COMMANDE", etapes.getJSONObject(0).getString("ET_ID_COMMANDE"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                evtValues.put("EVT_ETAT", pendingEvent.getAction().name());
                evtValues.put("EVT_DATE", dateFormat.format(pendingEvent.getDate()));
                evtValues.put("EVT_HEURE", hourFormat.format(pendingEvent.getDate()));
                evtValues.put("EVT_CORRESP", username);
                evtValues.put("EVT_INFOS", payloadJson);
                evtValues.put("EVT_TABLE_RAT", "table_cb");

                // EVT_TABLE_RAT names "table_cb", the table recordCardBarcode writes to, and this
                // key carries the same barcode stored there as CB_CB.
                evtValues.put("EVT_CLE_RAT_CHAR", currentBarcode);

                dataStore.insertRecord("table_evt", evtValues);
            }

            // The queue is cleared only after all rows are inserted, so each event is written once
            // per save.
            pendingEvents.clear();
            TruckAccessService.scheduleSync(this, 3);
        }
    }

    // Inserts one "table_cb" row for the first etape and resets eventDate to now. That time is the
    // base for the events queued on this card. With no "etapes", or an empty array, nothing is
    // written and eventDate is left unchanged.
    private void recordCardBarcode(String barcode) throws JSONException {
        if (commandeJson != null) {
            if (commandeJson.has("etapes")) {
                JSONArray etapes = commandeJson.getJSONArray("etapes");
                if (etapes.length() > 0) {
                    HashMap<String, String> carteVerifMap = new HashMap<>();

                    JSONObject firstEtape = etapes.getJSONObject(0);
                    // CB_DATEHEURE uses "yyyy-MM-dd HH:mm:ss", a different layout from the event
                    // rows.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    eventDate = new Date();

                    carteVerifMap.put("CB_ET_ID_COMMANDE", firstEtape.getString("ET_ID_COMMANDE"));
                    carteVerifMap.put("CB_CB", barcode);
                    carteVerifMap.put("CB_DATEHEURE", dateFormat.format(eventDate));
                    carteVerifMap.put("CB_ETAT_FOR_WEB", "NEW");
                    carteVerifMap.put("CB_ETAT_FOR_WEB_CHECKED", "NO");

                    dataStore.insertRecord("table_cb", carteVerifMap);
                    TruckAccessService.scheduleSync(this, 5);
                }
            }
        }
    }

    // Set to the current time on each successful load and moved forward one second by each
    // PendingEvent created. It is saved and restored with the instance state.
    private Date eventDate;

    // Holds one queued action with its own time, trailer value and ready-built JSON payload. The
    // payload is built once, in the constructor, and only read afterwards.
    private static class PendingEvent {
        public Date getDate() {
            return date;
        }

        WantedAction getAction() {
            return action;
        }

        JSONObject getPayload() {
            return payload;
        }

        String getExtra() {
            return extra;
        }

        private WantedAction action;
        private Date date;
        private JSONObject payload;
        private String extra;

        /**
         * carte is the map key for the answers, consigne fills CONSIGNE, and remorque fills both
         * REMORQUE and extra. extra is what savePendingEvents stores for UMC.
         */
        PendingEvent(Context context, String carte, Date dateHeure, WantedAction action, String consigne, String remorque) {
            this.action = action;
            // The time is copied before the shared date is advanced, so this event keeps T while
            // the next one created gets T+1s.
            this.date = new Date(dateHeure.getTime());
            this.extra = remorque;

            // Shift the shared date by one second for the next event
            dateHeure.setTime(dateHeure.getTime() + 1000);

            // The device id is added only when READ_PHONE_STATE is granted; otherwise "imei" is an
            // empty string.
            String imei = "";
            if (ActivityCompat.checkSelfPermission(TruckAccessMobileApplication.getAppContext(), android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                final TelephonyManager telephonyManager = (TelephonyManager) TruckAccessMobileApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }

            // Resulting shape: {"name": action, "responses": {"KEY_LST_CB": {<carte>: {DATE,
            // HEURE, QUI, SITE, CONSIGNE, REMORQUE}}}, "imei": id}. QUI and SITE come from the
            // USER_LIB and USER_GROUP settings. A JSONException leaves the payload partly filled
            // and is only logged.
            payload = new JSONObject();
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat hourFormat = new SimpleDateFormat("HHmm");

                JSONObject reponsesEnfant = new JSONObject();
                reponsesEnfant.put("DATE", dateFormat.format(date));
                reponsesEnfant.put("HEURE", hourFormat.format(date));
                reponsesEnfant.put("QUI", PreferenceStore.getSetting(context, PreferenceStore.STRING, "USER_LIB"));
                reponsesEnfant.put("SITE", PreferenceStore.getSetting(context, PreferenceStore.STRING, "USER_GROUP"));
                reponsesEnfant.put("CONSIGNE", consigne);
                reponsesEnfant.put("REMORQUE", remorque);

                JSONObject keyListeCb = new JSONObject();
                keyListeCb.put(carte, reponsesEnfant);

                JSONObject responses = new JSONObject();
                responses.put("KEY_LST_CB", keyListeCb);

                payload.put("name", action.name());
                payload.put("responses", responses);
                payload.put("imei", imei);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // A 50 ms pulse. From API 26 the VibrationEffect form is used, and older releases use the
    // millisecond overload.
    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    // A player that is still sounding is rewound and restarted, so quick successive scans each
    // give a full beep.
    private void playSound(MediaPlayer player) {
        if (player.isPlaying()) {
            player.pause();
            player.seekTo(0);
        }
        player.start();
    }

    // Stops both cameras and the receiver while the screen is not visible. onResume's
    // applyScanState restarts whatever the current state needs.
    @Override
    protected void onPause() {
        super.onPause();

        barcodeCameraView.stopScanning();
        remorqueCameraView.stopScanning();

        unregisterFeedbackReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyScanState();
    }

    // LOADING is saved as is and turned into SCANNING on restore, because the load task does not
    // survive recreation.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("STATE", scanState);

        if (commandeJson != null) {
            outState.putString("COMMANDE_INFO_JSON", commandeJson.toString());
        }

        if (currentBarcode != null) {
            outState.putString("CURRENT_BARCODE", currentBarcode);
        }

        if (eventDate != null) {
            outState.putLong("EVENT_DATE", eventDate.getTime());
        }
    }

    // State changes that must update the screen go through here, so the views always follow
    // scanState.
    private void setScanState(ScanState state) {
        scanState = state;
        applyScanState();
    }

    // Unregistering first keeps the receiver registered at most once, since applyScanState can
    // call this repeatedly.
    private void registerFeedbackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oem.android.bcr.ACTION_FEEDBACK");

        unregisterFeedbackReceiver();

        registerReceiver(feedbackReceiver, filter);
    }

    public void unregisterFeedbackReceiver() {
        try {
            unregisterReceiver(feedbackReceiver);
        }
        catch(Exception ignored) {}
    }


    // Applying the same state twice gives the same result, which lets onResume call this after any
    // pause.
    private void applyScanState() {
        switch (scanState) {
            case SCANNING:
                // Entering SCANNING drops the barcode and any unsaved events. A UMD queued by the
                // reload button but never saved is lost here.
                currentBarcode = null;
                pendingEvents.clear();

                remorqueEditText.setText("");

                tabSwitcher.unlockAll();

                setViewVisibility(loadingOverlay, View.GONE);
                setViewVisibility(scannedLayout, View.GONE);
                setViewVisibility(eventTabsLayout, View.GONE);

                setViewVisibility(scanningModeTextView, View.VISIBLE);

                // Optical mode runs only the card camera. Laser mode registers the receiver, shows
                // the barcode image, and hides both cameras and the trailer-camera switch.
                if (scanMode == ScanMode.OPTICAL) {
                    remorqueCameraView.stopScanning();

                    barcodeCameraView.startScanning();
                    setViewVisibility(barcodeCameraView, View.VISIBLE);
                    setViewVisibility(barcodeImageView, View.GONE);
                } else if (scanMode == ScanMode.MIO_LASER) {
                    registerFeedbackReceiver();

                    setViewVisibility(barcodeImageView, View.VISIBLE);
                    setViewVisibility(switchRemorqueModeButton, View.GONE);
                    setViewVisibility(barcodeCameraView, View.GONE);
                    setViewVisibility(remorqueCameraView, View.GONE);
                }
                break;
            // Card input stops during loading, so a second barcode cannot start another task; only
            // the overlay is shown on top.
            case LOADING:
                if (scanMode == ScanMode.OPTICAL) {
                    barcodeCameraView.stopScanning();
                } else if (scanMode == ScanMode.MIO_LASER) {
                    unregisterFeedbackReceiver();
                }

                setViewVisibility(loadingOverlay, View.VISIBLE);
                break;
            // In laser mode the receiver is registered again, because trailer codes on tab 1 also
            // come from the reader.
            case SCANNED:
                if (scanMode == ScanMode.OPTICAL) {
                    barcodeCameraView.stopScanning();
                    setViewVisibility(barcodeCameraView, View.GONE);
                } else if (scanMode == ScanMode.MIO_LASER) {
                    setViewVisibility(barcodeImageView, View.GONE);

                    registerFeedbackReceiver();
                }

                // Reselecting the current tab reapplies the trailer camera and list visibility for
                // the current manualEntry. onActivityResult relies on this to keep the tab it
                // chose.
                tabSwitcher.selectTab(tabSwitcher.getSelectedTab());


                setViewVisibility(loadingOverlay, View.GONE);

                setViewVisibility(scanningModeTextView, View.GONE);
                setViewVisibility(scannedLayout, View.VISIBLE);
                setViewVisibility(eventTabsLayout, View.VISIBLE);

                if (currentBarcode != null) {
                    barcodeTextView.setText(currentBarcode);
                }

                // The last-flash texts are cleared first, so values from a previous order do not
                // remain when parsing fails part way.
                if (commandeJson != null) {
                    lastFlashSiteTextView.setText("");
                    lastFlashActionView.setText("");
                    lastFlashDateView.setText("");

                    try {
                        JSONObject jsonObject = null;
                        JSONArray etapes = commandeJson.getJSONArray("etapes");
                        if (etapes.length() > 0) {
                            jsonObject = etapes.getJSONObject(0);
                            // The tagged TextViews in scannedLayout are filled from the first
                            // etape only.
                            fillTaggedTexts(scannedLayout, jsonObject);
                        }

                        // Shows the first "evts" entry. Its FLASH_JSON string is parsed for SITE,
                        // DATE and HEURE, the same keys as a payload's inner object. DATE and
                        // HEURE are joined with a space for "dd/MM/yyyy HHmm", and HEURE "0905"
                        // gives hour 9, minute 5. A missing "evts" throws, skipping this block and
                        // leaving lastFlashLayout as it was.
                        JSONArray evts = commandeJson.getJSONArray("evts");
                        if (evts.length() > 0) {
                            jsonObject = evts.getJSONObject(0);
                            String flashJson = jsonObject.getString("FLASH_JSON");
                            JSONObject flashJsonObject = new JSONObject(flashJson);

                            String site = flashJsonObject.getString("SITE");
                            String action = jsonObject.getString("EVT_ETAT_LIB");
                            String date = flashJsonObject.getString("DATE") + " " + flashJsonObject.getString("HEURE");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HHmm");
                            Date heuredate = null;
                            Calendar calendar = null;
                            try {
                                heuredate = dateFormat.parse(date);

                                calendar = Calendar.getInstance();
                                calendar.setTime(heuredate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            lastFlashSiteTextView.setText(site);
                            lastFlashActionView.setText(action);
                            // Calendar.MONTH is zero-based, hence the +1. If parsing failed, the
                            // date stays empty while the site and action are still shown.
                            if (calendar != null) {
                                lastFlashDateView.setText(
                                        getString(R.string.configuration_dialog_user_client_date,
                                                calendar.get(Calendar.DAY_OF_MONTH),
                                                calendar.get(Calendar.MONTH) + 1,
                                                calendar.get(Calendar.HOUR_OF_DAY),
                                                calendar.get(Calendar.MINUTE)));
                            }

                            lastFlashLayout.setVisibility(View.VISIBLE);
                        } else {
                            lastFlashLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    // setVisibility is skipped when the view already has the requested visibility.
    private void setViewVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    // Raw AsyncTask taking [barcode] for a new scan or [barcode, etatWanted] for a load after
    // search. The WeakReference avoids holding a destroyed activity. Each step cancels the task
    // when the activity is gone.
    private static class CommandeLoadTask extends AsyncTask {
        private WeakReference<FlashageAgentDeQuai> activityRef;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCommande((String[])params);
        }

        @Override
        protected void onPostExecute(Object param) {
            applyCommande((JSONObject)param);
        }

        CommandeLoadTask(FlashageAgentDeQuai context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work and moves the screen to LOADING.
            FlashageAgentDeQuai activity = activityRef.get();
            if (activity != null) {
                activity.setScanState(ScanState.LOADING);
            } else {
                cancel(true);
            }
        }

        /**
         * Runs on the background thread and sets currentBarcode from there. etatWanted is empty
         * for a fresh scan and is the search result's ET_ID_COMMANDE on a second load. The
         * USER_GROUP setting is sent with both.
         */
        protected JSONObject fetchCommande(String... params) {
            FlashageAgentDeQuai activity = activityRef.get();

            if (activity != null) {
                if (params.length > 0) {
                    activity.currentBarcode = params[0];
                    String etatWanted = params.length > 1 ? params[1] : "";
                    return WebServiceClient.getBarcodeInfo(
                            params[0],
                            etatWanted,
                            PreferenceStore.getSetting(activity,
                                    PreferenceStore.STRING, "USER_GROUP"));
                }
            } else {
                cancel(true);
            }
            return null;
        }

        /**
         * Runs on the main thread. A result with a non-empty "etapes" array goes to SCANNED,
         * beeps, records the card and prefills the trailer field with the last loaded trailer. Any
         * other outcome, whether null, no etapes, an empty array or a JSON error, opens the search
         * screen for this barcode and plays the failure beep, and the state stays LOADING until
         * the search returns.
         */
        protected void applyCommande(JSONObject param) {
            FlashageAgentDeQuai activity = activityRef.get();
            if (activity != null) {
                activity.commandeJson = param;
                try {
                    if (activity.commandeJson != null) {
                        if (activity.commandeJson.has("etapes")) {
                            JSONArray etapes = activity.commandeJson.getJSONArray("etapes");
                            if (etapes.length() > 0) {
                                activity.setScanState(ScanState.SCANNED);
                                activity.playSound(activity.beepOkPlayer);
                                activity.recordCardBarcode(activity.currentBarcode);
                                String lastRemorque = PreferenceStore.getSetting(activity, PreferenceStore.STRING, "FLASHAGE_QUAI_CHARGE_LAST_REMORQUE");
                                activity.remorqueEditText.setText(lastRemorque);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Pas d'étape, ouvrir la vue de recherche ot
                Intent intent = new Intent(activity, OtSearchFlashageAgentDeQuai.class);
                intent.putExtra("EXTRA_UM", activity.currentBarcode);
                // Request code 158 must match the check in onActivityResult.
                activity.startActivityForResult(intent, 158);
                activity.playSound(activity.beepNokPlayer);
            } else {
                cancel(true);
            }
        }
    }


    // In SCANNED, back first leaves trailer-camera mode. In a locked reload sequence it discards
    // the queued UMD, unlocks the tabs and returns to tab 0. Otherwise it goes back to scanning.
    // In other states the default back behaviour applies.
    @Override
    public void onBackPressed() {
        if (scanState == ScanState.SCANNED) {
            if (tabSwitcher.getSelectedTab()==1 && !manualEntry) {
                // Si on scannait la remorque, revenir en mode manuel
                setManualEntry(true);
            } else {
                if (tabSwitcher.isLocked()) {
                    pendingEvents.clear();
                    tabSwitcher.unlockAll();
                    tabSwitcher.selectTab(0);
                } else {
                    setScanState(ScanState.SCANNING);
                }
            }
            return;
        }
        super.onBackPressed();
    }

    // Expects EXTRA_ET_ID_COMMANDE and EXTRA_WANTED_ACTION from the search screen. Any failure,
    // whether a result other than OK, null data or a null action reaching the switch, ends in the
    // catch, which shows a toast and returns to SCANNING.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 158) {
            try {
                if (resultCode != RESULT_OK) {
                    throw new Exception("onActivityResult resultCode not OK");
                }

                String wantedEntStr = data.getStringExtra("EXTRA_ET_ID_COMMANDE");
                WantedAction wantedAction = (WantedAction) data.getSerializableExtra("EXTRA_WANTED_ACTION");

                switch (wantedAction) {
                    case UMD:
                        tabSwitcher.selectTab(0);
                        break;
                    case UMC:
                        tabSwitcher.selectTab(1);
                        break;
                    case UMQ:
                        tabSwitcher.selectTab(2);
                        break;
                }

                // The tab is selected before the load, and SCANNED later reselects
                // getSelectedTab(), so the search's chosen action decides the tab shown.
                new CommandeLoadTask(this).execute(new String[]{currentBarcode, wantedEntStr});
            } catch (Exception e) {
                Toast.makeText(this, "Commande introuvable", Toast.LENGTH_SHORT).show();
                setScanState(ScanState.SCANNING);
            }
        }
    }

    // An inner class because it reads manualEntry, scanMode and the trailer views of the activity.
    // The selected tab's button is fully opaque and its layout visible; the others are at alpha
    // 0.7 with their layouts gone. Locking only disables buttons, and selectTab still works when
    // called from code.
    private class TabSwitcher {
        List<Map.Entry<Button, View>> tabs;
        private int selectedTab = 0;
        private boolean locked;

        TabSwitcher(List<Map.Entry<Button, View>> tabs) {
            this.tabs = tabs;
            locked = false;
            for(int i=0; i<tabs.size(); i++) {
                final int tabIndex = i;
                tabs.get(i).getKey().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(tabIndex);
                    }
                });
            }
            updateTabViews();
        }

        void selectTab(int index) {
            selectedTab = index;

            if (selectedTab == 1 && !manualEntry) {
                remorqueListSearchLayout.setVisibility(View.GONE);
            }
            else {
                remorqueListSearchLayout.setVisibility(View.VISIBLE);
            }

            if (scanMode == ScanMode.OPTICAL) {
                // On est en mode optique
                if (selectedTab == 1 && !manualEntry) {
                    remorqueCameraView.setVisibility(View.VISIBLE);
                    // On active le scan car on est sur l'onglet remorque
                    // et aussi en mode automatique
                    remorqueCameraView.startScanning();
                } else {
                    remorqueCameraView.setVisibility(View.GONE);
                    // Sinon on le desactive car pas utile
                    remorqueCameraView.stopScanning();
                }
            }

            updateTabViews();
        }

        boolean isLocked() {
            return locked;
        }

        /**
         * An index beyond the list is ignored. locked is a single flag for the whole switcher, set
         * by any lock and cleared only by unlockAll.
         */
        void lockTab(int index) {
            if (index < tabs.size()) {
                tabs.get(index).getKey().setEnabled(false);
                locked = true;
            }
        }

        void unlockAll() {
            for(int i=0; i<tabs.size(); i++) {
                tabs.get(i).getKey().setEnabled(true);
            }
            locked = false;
        }

        int getSelectedTab() {
            return selectedTab;
        }

        private void updateTabViews() {
            for(int i=0; i<tabs.size(); i++) {
                Map.Entry<Button, View> tabPair = tabs.get(i);
                if (i == selectedTab) {
                    tabPair.getKey().setAlpha(1.0f);
                    tabPair.getValue().setVisibility(View.VISIBLE);
                } else {
                    tabPair.getKey().setAlpha(0.7f);
                    tabPair.getValue().setVisibility(View.GONE);
                }
            }
        }
    }

    // Walks the view tree depth-first. Any TextView, which includes buttons and text fields, whose
    // tag is a non-empty String is filled from the JSON key of that name. A missing key or an
    // empty value clears and hides it, and TextViews without a String tag are left untouched.
    private void fillTaggedTexts(ViewGroup parent, JSONObject jsonObject) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                Object tag = textView.getTag();
                if (tag instanceof String) {
                    String dataName = (String)tag;
                    if (!dataName.isEmpty()) {
                        try {
                            String value = jsonObject.getString(dataName);
                            if (!value.isEmpty()) {
                                textView.setText(value);
                                textView.setVisibility(View.VISIBLE);
                            } else {
                                // Throwing here sends the empty-value case through the same
                                // clear-and-hide path as a missing key.
                                throw new Exception("Text empty");
                            }
                        } catch (Exception e) {
                            textView.setText("");
                            textView.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }
            } else if (child instanceof ViewGroup) {
                fillTaggedTexts((ViewGroup)child, jsonObject);
            }
        }
    }
}
