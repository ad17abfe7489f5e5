/*
 * Runs a camera barcode screen that handles scanned codes in one of three ways, chosen by the
 * launch intent. It can return the first code to the caller. It can check codes against a
 * DataSource provider using optional regex and per-field pattern rules. Or it can store codes in
 * the local database and, on finish, save them as one event. onCreate reads the extras and builds
 * the list, adapter and sounds, and the scan listener feeds processBarcode, which updates
 * scannedItems, then the counters and the adapter. The delete actions and setScanResult keep the
 * provider, the list and the activity result in step.
 */
package calnevio.truckaccess.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.CameraScanView;
import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.CheckItemAdapter;
import calnevio.truckaccess.model.DataSource;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode flags are fixed in onCreate from the intent and read by every later step. scannedItems
 * is the single list that is shown, counted and searched for duplicates.
 */
public class ScanCBV2 extends BaseActivity {
    private CameraScanView cameraScanView;
    private LinearLayout cbDataLayout;
    private ListView cbListView;
    private Button deleteLastButton;
    private Button validateButton;
    private TextView flashCountText;
    private TextView expectedCountText;
    private TextView scanLabelText;
    /**
     * Starts empty. With a provider it is replaced in onCreate by provider.getEntries(). Items
     * whose isZeroDate() is true count as expected, can match codes under controlDefinition, and
     * cannot be deleted one at a time.
     */
    private List<ScannedItem> scannedItems = new ArrayList<>();
    private SoundPool soundPool;
    private int okSoundId;
    private int errorSoundId;
    private CheckItemAdapter adapter;
    private DataSource provider;
    private Intent resultIntent;
    private boolean regexEnabled;
    private Pattern barcodePattern;
    private boolean regexOptional;
    private String regexMessage;
    private boolean returnOnScan;
    /**
     * Lets one barcode through at a time. It is atomic because the Timer thread sets it back to
     * true while the barcode listener tests and clears it.
     */
    private AtomicBoolean scanEnabled;
    private boolean controlDefinition;
    private boolean patternFieldEnabled;
    /**
     * Maps a field name to the patterns a code may match for that field. It starts as an empty map
     * and is replaced only when the CODEBARRE_PATTERN_FIELD extra is present with a provider.
     */
    private HashMap<String, List<Pattern>> patternsByField;
    private boolean patternOptional;
    private String patternMessage;
    private boolean quitAfterScan;
    /**
     * Set by the first load-complete callback for either sound. Until then every play call is
     * skipped, and so is the duplicate toast in provider mode.
     */
    private boolean soundsLoaded;
    /**
     * Only in this mode does finish() write the scanned codes as one event under listName.
     */
    private boolean noProviderMode;
    private String listName;

    public ScanCBV2() {
        this.returnOnScan = false;
        this.regexEnabled = false;
        this.controlDefinition = false;
        this.patternFieldEnabled = false;
        this.patternsByField = new HashMap<>();
        this.soundsLoaded = false;
        this.noProviderMode = false;
        this.listName = "VU_RELAIS"; // default event name
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_cb_v2);

        // keep last preferred scan mode
        String preferredScanMode = PreferenceStore.getSetting(this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE");
        CheckBox keepScanModeCheckBox = (CheckBox) findViewById(R.id.keepScanModeCheckBox);

        // Checked only when the stored mode is exactly PHOTO. The listener writes each change back
        // at once, so the choice carries over to the next launch with no separate save step.
        keepScanModeCheckBox.setChecked(preferredScanMode.equals("PHOTO"));
        keepScanModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    PreferenceStore.putSetting(ScanCBV2.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "PHOTO");
                } else {
                    PreferenceStore.putSetting(ScanCBV2.this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE", "");
                }
            }
        });

        // Created before setupListeners installs the barcode listener that reads it.
        scanEnabled = new AtomicBoolean(true);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("PROVIDER")) {
                provider = intent.getParcelableExtra("PROVIDER");
            }

            // SCAN_AND_RETURN and NO_PROVIDER are values of the same extra, so at most one of
            // returnOnScan and noProviderMode becomes true.
            if (intent.hasExtra("SCAN_MODE") && intent.getStringExtra("SCAN_MODE").equals("SCAN_AND_RETURN")) {
                returnOnScan = true;
            }

            if (intent.hasExtra("SCAN_MODE") && intent.getStringExtra("SCAN_MODE").equals("NO_PROVIDER")) {
                noProviderMode = true;

                String scanSubMode = intent.getStringExtra("SCAN_SUB_MODE");
                String flashName = "";

                // SCAN_SUB_MODE is read only in NO_PROVIDER mode and is mapped to a flag name for
                // EventTable. The default listName is replaced only by a non-null, non-empty event
                // name found for that flag.
                if (scanSubMode.equals("RELAIS")) {
                    flashName = "vuRelais";
                } else if (scanSubMode.equals("CHARGEMENT")) {
                    flashName = "flashChargement";
                } else if (scanSubMode.equals("DECHARGEMENT")) {
                    flashName = "flashDechargement";
                }

                String eventName = EventTable.findEventWithFlag(flashName);

                if (eventName != null && !"".equals(eventName)) {
                    listName = eventName;
                }
            }

            if (intent.hasExtra("CODEBARRE_QUIT_AFTER_SCAN")) {
                quitAfterScan = intent.getBooleanExtra("CODEBARRE_QUIT_AFTER_SCAN", false);
            }

            if (intent.hasExtra("CODEBARRE_REGEX")) {
                regexEnabled = true;
                // The regex must match the whole code, because processBarcode uses matches()
                // rather than find().
                barcodePattern = Pattern.compile(intent.getStringExtra("CODEBARRE_REGEX"));

                if (intent.hasExtra("CODEBARRE_REGEX_MESSAGE")) {
                    regexMessage = intent.getStringExtra("CODEBARRE_REGEX_MESSAGE");
                }

                // Without this extra, regexOptional stays false, so a code that fails the regex
                // can only be dismissed, never forced.
                if (intent.hasExtra("CODEBARRE_REGEX_OPTIONAL")) {
                    regexOptional = intent.getBooleanExtra("CODEBARRE_REGEX_OPTIONAL", true);
                }
            }

            // Definition control and field patterns depend on the provider's entries, so they are
            // read only when a provider was passed. patternOptional defaults to true here, unlike
            // regexOptional, so when the extra is missing the user can force a code that fits no
            // pattern.
            if (provider != null) {
                if (intent.hasExtra("CODEBARRE_CONTROLE_DEFINITION")) {
                    controlDefinition = intent.getBooleanExtra("CODEBARRE_CONTROLE_DEFINITION", false);
                }

                if (intent.hasExtra("CODEBARRE_PATTERN_FIELD")) {
                    patternFieldEnabled = true;

                    String patternField = intent.getStringExtra("CODEBARRE_PATTERN_FIELD");
                    String patternSeparator = intent.getStringExtra("CODEBARRE_PATTERN_SEPARATOR");
                    String patternString = intent.getStringExtra("CODEBARRE_PATTERN_REGEX");

                    this.patternsByField = provider.buildPatternMap(patternField, patternSeparator, patternString);
                }

                patternOptional = intent.getBooleanExtra("CODEBARRE_PATTERN_OPTIONAL", true);
                patternMessage = intent.getStringExtra("CODEBARRE_PATTERN_MESSAGE");
            }

            // The result starts as RESULT_OK with an empty intent, so the caller gets OK even if
            // nothing is scanned. setScanResult later adds the updated provider to this same
            // intent.
            resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }

        bindViews();
        setupListeners();

        if (provider != null) {
            scannedItems = provider.getEntries();
        }

        adapter = new CheckItemAdapter(ScanCBV2.this, scannedItems);
        cbListView.setAdapter(adapter);

        // Makes the hardware volume keys adjust the music stream the beeps play on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1); // 1 = Maximum number of streams, 3 = Music, 1 = Source quality
        // SoundPool.load is asynchronous: the sound ids are available at once, but playback is
        // guarded by soundsLoaded.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundsLoaded = true;
            }
        });
        okSoundId = soundPool.load(this, R.raw.bipok, 1); // 1 = Priority (currently ignored)
        errorSoundId = soundPool.load(this, R.raw.bipnok, 1); // 1 = Priority (currently ignored)
    }

    // WARNING: Need to call bindViews before calling setupListeners
    private void bindViews() {
        cameraScanView = (CameraScanView) findViewById(R.id.cameraScanView);
        cbListView = (ListView) findViewById(R.id.cbListView);
        cbDataLayout = (LinearLayout) findViewById(R.id.cbDataLayout);
        deleteLastButton = (Button) findViewById(R.id.btSupprLast);
        validateButton = (Button) findViewById(R.id.btValidate);
        flashCountText = (TextView) findViewById(R.id.nbCbFlash);
        expectedCountText = (TextView) findViewById(R.id.nbCbAttendu);
        scanLabelText = (TextView) findViewById(R.id.scanLabelTextView);
    }

    private void setupListeners() {
        cbListView.setOnItemLongClickListener(itemLongClickListener);
        deleteLastButton.setOnClickListener(deleteLastClickListener);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do the same job as the back button
                finish();
            }
        });

        cameraScanView.setOnBarcodeFoundListener(new CameraScanView.OnBarcodeFoundListener() {
            @Override
            public void onBarcodeFound(String code) {
                // compareAndSet lets the first detection through and drops the others until a new
                // Timer reopens the gate 1500 ms later. A code held in front of the camera is
                // therefore handled at most once per 1.5 s window. Reopening does not wait for any
                // dialog that handleScan opened.
                if (scanEnabled.compareAndSet(true, false)) {
                    handleScan(code);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scanEnabled.set(true);
                        }
                    }, 1500);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs before scanning restarts. On first launch this is also the call that decides
        // whether the counter area or the scan label is visible.
        updateCounters();

        // Reactivate scanner and camera
        cameraScanView.startScanning();
    }

    /*
        Pause le preview de la caméra, si application mis en background
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Free camera device for other uses
        cameraScanView.stopScanning();
    }

    /**
     * A camera scan always starts with both checks active. Only the force buttons in the error
     * dialogs call processBarcode with a bypass flag set.
     */
    private void handleScan(String code) {
        processBarcode(code, false, false);
    }

    /**
     * Handles a code in this order. In return mode it is handed back at once. With a provider,
     * duplicates are rejected, then the regex stage runs, then the definition/pattern stage.
     * Without a provider, duplicates are rejected and the code is stored locally. A failed stage
     * shows a dialog whose force button calls this method again with that stage's bypass flag set
     * and the other flag unchanged. That second call repeats every other step, including the
     * duplicate test.
     */
    private void processBarcode(final String code, boolean regexBypassEnabled, boolean patternBypassEnabled) {
        // The code is put on the launching intent as SCAN_RESULT and the screen closes before any
        // duplicate test or storage.
        if (returnOnScan) {
            Intent i = getIntent();
            i.putExtra("SCAN_RESULT", code);
            setResult(RESULT_OK, i);
            finish();
            return;
        }

        if (provider != null) {
            // A code the provider already holds is rejected before any rule runs.
            if (provider.hasEntry(code)) {
                if (soundsLoaded) {
                    soundPool.play(errorSoundId, 1, 1, 1, 0, 1);
                    Toast.makeText(this, getString(R.string.scan_lecture_cb_deja_scanne), Toast.LENGTH_SHORT).show();
                }
            } else {
                boolean regexCheck = true;

                if (!regexBypassEnabled && regexEnabled) {
                    Matcher matcher = barcodePattern.matcher(code);

                    // On a mismatch regexCheck becomes false, so the pattern stage below is
                    // skipped and the error sound plays. The dialog does not block, so this call
                    // has already returned by the time the user picks a button.
                    if (!matcher.matches()) {
                        regexCheck = false;

                        CustomDialog regexDialog = new CustomDialog(this);
                        regexDialog.setDialogMessage(regexMessage);
                        regexDialog.setDialogTitle(getString(R.string.erreur));

                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Restart scanning with regex bypass
                                processBarcode(code, true, patternBypassEnabled);
                            }
                        };

                        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };

                        if (regexOptional) {
                            regexDialog.setPositiveButton(getString(R.string.forcer), positiveListener);
                            regexDialog.setNegativeButton(getString(R.string.annuler), negativeListener);
                        } else {
                            regexDialog.setNegativeButton(getString(R.string.fermer), negativeListener);
                        }

                        regexDialog.show();
                    }
                }

                boolean patternCheckPassed = true;

                // This stays null when no check runs or the pattern check is bypassed, and is
                // passed to saveEntry that way.
                List<String> fields = null;

                // The pattern stage runs only when the regex stage passed or was bypassed and this
                // stage is not itself bypassed.
                if ((controlDefinition || patternFieldEnabled) && !patternBypassEnabled && regexCheck) {
                    fields = new ArrayList<>();

                    boolean matches = false;

                    // If controlDefinition is true, check against the definition codes of the list
                    if (controlDefinition) {
                        // code existe dans la liste des codes définition
                        for (ScannedItem scannedItem : scannedItems) {
                            // Each zero-date item with the same code adds its getCommandeId to
                            // fields. Example: two such items with ids 12 and 15 for code A give
                            // fields [12, 15], and the pattern map is then not consulted.
                            if (scannedItem.isZeroDate() && scannedItem.getCb().equals(code)) {
                                matches = true;
                                fields.add(scannedItem.getCommandeId());
                            }
                        }
                    }

                    if (!matches) {
                        // Didn't match in definition codes so try patterns
                        if (patternFieldEnabled) {
                            // Every pattern of every field is tried, and the field name is added
                            // once per matching pattern, so names can repeat. Example: field X
                            // with patterns ^A.* and .*9$ and code A9 gives [X, X]. Field order
                            // follows HashMap iteration, which is unspecified.
                            for (Map.Entry<String, List<Pattern>> field : patternsByField.entrySet()) {
                                List<Pattern> patterns = field.getValue();
                                String fieldName = field.getKey();

                                for (Pattern pattern : patterns) {
                                    Matcher patternMatcher = pattern.matcher(code);

                                    if (patternMatcher.matches()) {
                                        matches = true;
                                        fields.add(fieldName);
                                    }
                                }
                            }
                        }

                        // Neither source matched. patternCheckPassed becomes false, so the error
                        // sound plays below, and patternOptional decides whether the dialog offers
                        // a force button.
                        if (!matches) {
                            patternCheckPassed = false;

                            CustomDialog patternDialog = new CustomDialog(this);
                            patternDialog.setDialogMessage(patternMessage);
                            patternDialog.setDialogTitle(getString(R.string.erreur));

                            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Restart scanning with pattern bypass
                                    processBarcode(code, regexBypassEnabled, true);
                                }
                            };

                            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };

                            if (patternOptional) {
                                patternDialog.setPositiveButton(getString(R.string.forcer), positiveListener);
                                patternDialog.setNegativeButton(getString(R.string.annuler), negativeListener);
                            } else {
                                patternDialog.setNegativeButton(getString(R.string.fermer), negativeListener);
                            }

                            patternDialog.show();
                        }
                    }
                }

                // saveEntry is reached only here, after both stages passed or were bypassed. The
                // result is refreshed before the optional finish, so the caller receives the
                // provider that includes this code.
                if (patternCheckPassed && regexCheck) {
                    if (soundsLoaded) {
                        soundPool.play(okSoundId, 1, 1, 1, 0, 1);
                    }
                    provider.saveEntry(code, fields);
                    // The list is refilled from the provider so the adapter and the counters
                    // reflect what saveEntry stored.
                    scannedItems.clear();
                    scannedItems.addAll(provider.getEntries());
                    setScanResult();
                    updateCounters();
                    adapter.notifyDataSetChanged();

                    if (quitAfterScan) {
                        finish();
                    }
                } else {
                    if (soundsLoaded) {
                        soundPool.play(errorSoundId, 1, 1, 1, 0, 1);
                    }
                }
            }
        } else {
            // Without a provider, duplicates are found by a linear scan comparing getCb. Since the
            // list starts empty in this mode, only codes scanned during this session are rejected.
            boolean barcodeFound = false;

            for (ScannedItem item : scannedItems) {
                if (code.equals(item.getCb())) {
                    barcodeFound = true;
                }
            }

            if (barcodeFound) {
                if (soundsLoaded) {
                    soundPool.play(errorSoundId, 1, 1, 1, 0, 1);
                }
                Toast.makeText(this, getString(R.string.scan_lecture_cb_deja_scanne), Toast.LENGTH_SHORT).show();
            } else {
                if (soundsLoaded) {
                    soundPool.play(okSoundId, 1, 1, 1, 0, 1);
                }
                // The timestamp is formatted once and reused for the database row and the
                // in-memory item, so both hold the same text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                String currentDate = sdf.format(new Date());
                // The row id returned by addCb is cast to int for the item. The delete actions
                // later pass that id to markCbDeleted.
                long newId = LocalDbManager.getHelper().addCb(null, null, code, currentDate);

                ScannedItem item = new ScannedItem((int) newId, null, null, code, currentDate, false);
                scannedItems.add(item);

                updateCounters();

                adapter.notifyDataSetChanged();

                TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(5));
            }
        }
    }

    /**
     * In return mode the counter area is hidden and the optional SCAN_LABEL text is shown instead.
     * Otherwise, items with a non-zero date are counted for the flash text and to enable Delete
     * last, while zero-date or checked items are counted for the expected text. Example: two
     * zero-date items plus one unchecked scanned item give unflashedCount 1 and flashedCount 2.
     */
    private void updateCounters() {
        if (returnOnScan) {
            cbDataLayout.setVisibility(View.GONE);
            if (getIntent().hasExtra("SCAN_LABEL")) {
                scanLabelText.setText(getIntent().getStringExtra("SCAN_LABEL"));
                scanLabelText.setVisibility(View.VISIBLE);
            } else {
                scanLabelText.setVisibility(View.GONE);
            }
        } else {
            cbDataLayout.setVisibility(View.VISIBLE);
            scanLabelText.setVisibility(View.GONE);

            int flashedCount = 0;
            int unflashedCount = 0;

            for (ScannedItem item : scannedItems) {
                if (item.isZeroDate() || item.isChecked()) {
                    flashedCount++;
                }

                if (!item.isZeroDate()) {
                    unflashedCount++;
                }
            }

            flashCountText.setText(getString(R.string.scan_lecture_cb_nb_flash_x, String.valueOf(unflashedCount)));

            if (unflashedCount > 0) {
                deleteLastButton.setEnabled(true);
            } else {
                deleteLastButton.setEnabled(false);
            }

            // Without a provider there is no expected count, so that text is hidden.
            if (provider == null) {
                expectedCountText.setVisibility(View.GONE);
            } else {
                expectedCountText.setText(getString(R.string.scan_lecture_cb_nb_attendu_x, String.valueOf(flashedCount)));
            }
        }
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
            confirmDelete(position);
            // Returning true consumes the long press, so no regular item click follows it.
            return true;
        }
    };

    private void confirmDelete(int position) {
        // The item is captured now, so the confirm action works on the object chosen at long-press
        // time even if the list is rebuilt before the user confirms.
        final ScannedItem item = scannedItems.get(position);

        // Definition items cannot be deleted
        if (item.isZeroDate()) {
            return;
        }

        String message = getString(R.string.list_cb_suppr_dialog_body, item.getCb());

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // With a provider, the change goes through provider.removeEntry and the list is
                // rebuilt from getEntries. Without one, the item is removed locally and flagged
                // deleted in the database by its id.
                if (provider != null) {
                    provider.removeEntry(item);
                    scannedItems.clear();
                    scannedItems.addAll(provider.getEntries());
                    setScanResult();
                    updateCounters();
                    adapter.notifyDataSetChanged();
                } else {
                    scannedItems.remove(item);
                    LocalDbManager.getHelper().markCbDeleted(item.getId());
                    updateCounters();
                    adapter.notifyDataSetChanged();
                }
            }
        };

        DialogHelper.showConfirmDialog(getString(R.string.list_cb_suppr_dialog_title), message, this, positiveListener);
    }

    private View.OnClickListener deleteLastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_body);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (provider != null) {
                        // Determine the most recent scanned item
                        ScannedItem lastScannedItem = null;

                        // Keeps the item with the greatest getDate. The strict greater-than keeps
                        // the earlier position among equal dates. Example: dates 10:00, 10:05,
                        // 10:05 select the item at index 1.
                        for (int i = 0; i < scannedItems.size(); i++) {
                            ScannedItem currentItem = scannedItems.get(i);

                            if (lastScannedItem == null || currentItem.getDate().compareTo(lastScannedItem.getDate()) > 0) {
                                lastScannedItem = currentItem;
                            }
                        }

                        // The button that leads here is enabled only when updateCounters found at
                        // least one item with a non-zero date.
                        provider.removeEntry(lastScannedItem);
                        scannedItems.clear();
                        scannedItems.addAll(provider.getEntries());
                        setScanResult();
                        updateCounters();
                        adapter.notifyDataSetChanged();
                    } else {
                        // Determine the most recent scanned item
                        ScannedItem lastScannedItem = null;

                        for (int i = 0; i < scannedItems.size(); i++) {
                            ScannedItem currentItem = scannedItems.get(i);

                            if (lastScannedItem == null || currentItem.getDate().compareTo(lastScannedItem.getDate()) > 0) {
                                lastScannedItem = currentItem;
                            }
                        }

                        // Delete the last scanned item
                        if (lastScannedItem != null) {
                            scannedItems.remove(lastScannedItem);
                            LocalDbManager.getHelper().markCbDeleted(lastScannedItem.getId());
                            updateCounters();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            DialogHelper.showConfirmDialog(getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_title), message, ScanCBV2.this, positiveListener);
        }
    };

    /**
     * Called after every provider change, so the result intent always carries the current
     * provider. The cast relies on the provider being Parcelable, as it was when onCreate read it
     * with getParcelableExtra.
     */
    private void setScanResult() {
        // Result values
        if (provider != null) {
            resultIntent.putExtra("PROVIDER", (Parcelable) provider);
        }

        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Every exit passes through here: Validate, back, return mode and quitAfterScan. In
     * noProviderMode with at least one code, the session's codes become one event keyed by code
     * under KEY_LST_CB, which is stored locally before a sync is scheduled. The other modes close
     * directly.
     */
    @Override
    public void finish() {
        if (noProviderMode) {
            if (scannedItems.size() > 0) {
                // The event's own date and hour come from the current time, while each item's DATE
                // and HEURE come from its scan time. HEURE has no separator, so a scan at 14:07
                // gives 1407.
                String eventDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                String eventHour = new SimpleDateFormat("HH:mm:ss").format(new Date());

                JSONObject eventJson = new JSONObject();

                try {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat hourFormatter = new SimpleDateFormat("HHmm");

                    JSONObject lstCBJson = new JSONObject();

                    for (ScannedItem item : scannedItems) {
                        Date parsedDate = item.getDate();
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("DATE", dateFormatter.format(parsedDate));
                        itemJson.put("HEURE", hourFormatter.format(parsedDate));
                        itemJson.put("DATEHEURE", item.getDateString());
                        itemJson.put("QUI", PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_LIB"));
                        itemJson.put("SITE", PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_GROUP"));
                        itemJson.put("CONSIGNE", "");
                        itemJson.put("REMORQUE", "");

                        // Codes are object keys, so a repeated code would keep only its last
                        // entry. The duplicate test at scan time keeps codes unique within the
                        // session.
                        lstCBJson.put(item.getCb(), itemJson);
                    }

                    JSONObject responsesJson = new JSONObject();
                    responsesJson.put("KEY_LST_CB", lstCBJson);

                    eventJson.put("name", listName);
                    eventJson.put("responses", responsesJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If a JSONException occurs, the event is still stored with whatever was put into
                // eventJson before the failure.
                String eventJsonString = eventJson.toString();

                LocalDbManager.getHelper().addEvent(null, listName, eventDate, eventHour, false, eventJsonString, null);

                TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(3));
            }
        }

        super.finish();
    }
}
