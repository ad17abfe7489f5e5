/*
 * Collects barcodes from a keyboard-style reader typed into an EditText and records them as
 * entries of an Etape passed in through the launching Intent. onCreate reads the validation
 * settings from Intent extras, then binds views, hooks listeners and loads two beep sounds. These
 * settings are an optional regex, a check against expected codes, and per-order pattern lists
 * built from the sub-steps. Each editor action passes the text to processCode, which either
 * returns the code at once or validates it and saves it into the Etape. After every change
 * codeBarres, the adapter's backing list, is refilled from etape.getEntries() before the counters
 * and list are refreshed. The modified Etape is handed back through setResult on deletes, back
 * press and goBack.
 */
package calnevio.truckaccess.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.lists.CheckItemAdapter;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ScanCBDouchette extends BaseActivity
{

    /**
     * When true, the first code read finishes the activity with a SCAN_RESULT extra instead of
     * being stored; set only when the SCAN_MODE extra equals SCAN_AND_RETURN.
     */
    private boolean scanAndReturn = false;

    private TextView flashCount;

    private TextView expectedCount;

    private Button suppLastButton;

    private TextView lastScannedCb;

    private EditText scannedEdit;

    private ListView lstCb;

    private Etape etape;

    private Intent result;

    private CheckItemAdapter adapter;

    private List<ScannedItem> codeBarres;

    /**
     * True only when a CODEBARRE_REGEX extra was given; processCode reads the pattern field only
     * while this is true.
     */
    private boolean regex = false;

    /**
     * When true, a code counts as valid if it equals an expected entry (one with a zero date), and
     * that entry's order id is linked to the new scan.
     */
    private boolean controleAttendu = false;

    private boolean patternScanEnabled = false;

    /**
     * Maps each sub-step's ET_ID_COMMANDE to the patterns built from its pattern field; a later
     * sub-step with the same id replaces the earlier list.
     */
    private HashMap<String, List<Pattern>> patterns = new HashMap<>();

    private Pattern pattern = null;

    private String patternScanMessage;

    private String regexMessage;

    /**
     * When true, a failed regex check offers a Force button; defaults to true and is overridden by
     * the CODEBARRE_REGEX_OPTIONAL extra.
     */
    private boolean forcerRegex = true;

    /**
     * Same role for the pattern or expected-code check; read from CODEBARRE_PATTERN_OPTIONAL with
     * a default of true whenever an Etape is present.
     */
    private boolean forcerPattern;

    private SoundPool soundPool;

    private int bipOkId, bipNokId;

    /**
     * Set by the load-complete callback of the sound pool; every beep in processCode is played
     * only after this turns true.
     */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_cb_douchette);

        String scanMode = PreferenceStore.getSetting(this, PreferenceStore.STRING, "PREFERRED_SCAN_CB_MODE");

        CheckBox readerCheckbox = (CheckBox) findViewById(R.id.keepScanModeCheckBox);
        // The box shows whether the stored preferred mode is READER; toggling it writes READER or
        // an empty string back to the same setting.
        readerCheckbox.setChecked(scanMode.equals("READER"));

        readerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    PreferenceStore.putSetting(ScanCBDouchette.this, PreferenceStore.STRING,
                            "PREFERRED_SCAN_CB_MODE", "READER");
                }
                else
                {
                    PreferenceStore.putSetting(ScanCBDouchette.this, PreferenceStore.STRING,
                            "PREFERRED_SCAN_CB_MODE", "");
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null)
        {
            // May be null; then no list adapter is created and processCode ignores codes unless
            // scan-and-return mode is on.
            etape = intent.getParcelableExtra("ETAPE");
            result = new Intent();
            if (intent.hasExtra("SCAN_MODE")
                    && intent.getStringExtra("SCAN_MODE").equals("SCAN_AND_RETURN"))
            {
                scanAndReturn = true;
            }
            if (intent.hasExtra("CODEBARRE_REGEX"))
            {
                regex = true;
                pattern = Pattern.compile(intent.getStringExtra("CODEBARRE_REGEX"));
                if (intent.hasExtra("CODEBARRE_REGEX_MESSAGE"))
                {
                    regexMessage = intent.getStringExtra("CODEBARRE_REGEX_MESSAGE");
                }
                if (intent.hasExtra("CODEBARRE_REGEX_OPTIONAL"))
                {
                    forcerRegex = intent.getBooleanExtra("CODEBARRE_REGEX_OPTIONAL", true);
                }
            }
            if (etape != null)
            {
                if (intent.hasExtra("CODEBARRE_CONTROLE_DEFINITION"))
                {
                    controleAttendu = intent.getBooleanExtra("CODEBARRE_CONTROLE_DEFINITION", false);
                }
                if (intent.hasExtra("CODEBARRE_PATTERN_FIELD"))
                {
                    // Builds one pattern per value of the field on each sub-step. Example: value
                    // "A12;B7", separator ";" and regex "^{VALUE}-\d+$" give "^A12-\d+$" and
                    // "^B7-\d+$" under that sub-step's order id.
                    patternScanEnabled = true;

                    String patternField = intent.getStringExtra("CODEBARRE_PATTERN_FIELD");
                    String pattern_separator = intent.getStringExtra("CODEBARRE_PATTERN_SEPARATOR");
                    String pattern_regex = intent.getStringExtra("CODEBARRE_PATTERN_REGEX");

                    int subLength = etape.countSubEtapes();
                    for (int i = 0; i < subLength; i++)
                    {
                        Etape e = etape.getSubEtape(i);

                        String patternString = e.resolve(patternField);
                        // Sub-steps whose field is empty add no entry, so their order can never be
                        // matched by pattern.
                        if (patternString == null || patternString.trim().isEmpty())
                            continue;

                        List<String> parts;
                        // The separator is quoted so it splits literally; each part is inserted
                        // into the template as is, so regex characters in a part keep their regex
                        // meaning.
                        if (pattern_separator != null)
                            parts = Arrays.asList(patternString.split(Pattern.quote(pattern_separator)));
                        else
                        {
                            parts = new ArrayList<>();
                            parts.add(patternString);
                        }

                        List<Pattern> patternList = new ArrayList<>();
                        for (String pp : parts)
                        {
                            String patternBuiltFromRegex = pattern_regex.replace("{VALUE}", pp);
                            patternList.add(Pattern.compile(patternBuiltFromRegex));
                        }

                        patterns.put(e.resolve("ET_ID_COMMANDE"), patternList);
                    }
                }
                // Read whenever an Etape is present, even when no pattern field was given.
                forcerPattern = intent.getBooleanExtra("CODEBARRE_PATTERN_OPTIONAL", true);
                patternScanMessage = intent.getStringExtra("CODEBARRE_PATTERN_MESSAGE");
            }
        }
        bindViews();
        setupListeners();
        if (etape != null)
        {
            // This list instance is the one given to the adapter; later updates clear and refill
            // it in place, so notifyDataSetChanged is enough to redraw.
            codeBarres = etape.getEntries();
            adapter = new CheckItemAdapter(this, codeBarres);
            lstCb.setAdapter(adapter);
        }

        // Volume keys then adjust the music stream, the stream the beeps play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With at most one stream, only one beep plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                loaded = true;
            }
        });
        bipOkId = soundPool.load(this, R.raw.bipok, 1);
        bipNokId = soundPool.load(this, R.raw.bipnok, 1);
    }

    private void bindViews()
    {
        suppLastButton = (Button) findViewById(R.id.btSupprLast);
        flashCount = (TextView) findViewById(R.id.nbCbFlash);
        expectedCount = (TextView) findViewById(R.id.nbCbAttendu);
        lastScannedCb = (TextView) findViewById(R.id.tvLastCb);
        scannedEdit = (EditText) findViewById(R.id.editCb);
        lstCb = (ListView) findViewById(R.id.lstCb);
    }

    private void setupListeners()
    {
        suppLastButton.setOnClickListener(suppLastListener);

        scannedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Any focus change pulls focus back to the field and hides the soft keyboard, so
                // reader input keeps landing here.
                scannedEdit.requestFocus();
                hideKeyboard();
            }

        });
        scannedEdit.requestFocus();

        final Handler handler = new Handler();
        scannedEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The text is read in a Runnable posted 10 ms later on the main thread. The field
                // is emptied before the code is handled, so the next read starts from a blank
                // field.
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        String txt = scannedEdit.getText().toString();
                        if (!txt.isEmpty()) // the editText is not empty
                        {
                            scannedEdit.setText("");
                            // Newline characters are stripped so they never become part of the
                            // stored code.
                            txt = txt.replace("\n", "");
                            onCodeScanned(txt);
                        }
                    }
                }, 10);
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });

        lstCb.setOnItemLongClickListener(itemLongClickListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume; in scan-and-return mode this hides the counters and shows the
        // SCAN_LABEL text instead.
        refreshCounters();
    }

    private final View.OnClickListener suppLastListener = new Button.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            final String message = getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_body);
            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // delete last item
                    if (etape != null)
                    {
                        // get last item
                        ScannedItem lastScannedItem = null;
                        // Picks the entry with the latest date; on equal dates the earlier one in
                        // the list is kept. The button is enabled only when refreshCounters found
                        // at least one scanned entry.
                        for (int i = 0; i < codeBarres.size(); i++)
                        {
                            ScannedItem s = codeBarres.get(i);
                            if (lastScannedItem == null || s.getDate().compareTo(lastScannedItem.getDate()) > 0)
                                lastScannedItem = s;
                        }

                        etape.removeEntry(lastScannedItem);

                        codeBarres.clear();
                        codeBarres.addAll(etape.getEntries());

                        // The result Intent is updated straight away, so the caller gets the
                        // change however the activity ends.
                        setEtapeResult();

                        refreshCounters();
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            DialogHelper.showConfirmDialog(getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_title),
                    message, ScanCBDouchette.this, okListener);

        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id)
        {
            // Returning true consumes the long press so no click follows.
            confirmDeleteItem(pos);
            return true;
        }

    };

    private void confirmDeleteItem(int pos)
    {
        // Entries with a zero date are expected codes not yet scanned; a long press on them does
        // nothing.
        final ScannedItem item = codeBarres.get(pos);

        // expected entries cannot be deleted
        if (!item.isZeroDate())
        {
            final String message = getString(R.string.list_cb_suppr_dialog_body, (item.getCb()));
            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // delete item
                    if (etape != null)
                    {
                        etape.removeEntry(item);

                        codeBarres.clear();
                        codeBarres.addAll(etape.getEntries());

                        setEtapeResult();

                        refreshCounters();
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            DialogHelper.showConfirmDialog(getString(R.string.list_cb_suppr_dialog_title), message, this, okListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning true lets the menu built by the base class be shown as is.
        return true;
    }

    private void hideKeyboard()
    {
        // Marks the window's soft input as hidden and, when a view holds focus, asks the input
        // method manager to hide the keyboard for that view's window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    private void onCodeScanned(String code)
    {
        // A fresh code starts with both the regex and the pattern checks active.
        processCode(code, false, false);
    }

    /**
     * The checks run in a fixed order: scan-and-return, then duplicate code, then the regex, then
     * the expected-code or pattern check. ignoreRegex skips the regex check and ignorePattern
     * skips the last check. Forcing calls this again with one flag set, so the other check still
     * applies.
     */
    private void processCode(final String code, boolean ignoreRegex, boolean ignorePattern)
    {
        // Turned false by any failed check that opens a dialog; the code is then not saved and the
        // error beep plays.
        boolean ok = true;

        // Puts the code on the launching Intent and finishes without any of the other checks.
        if (scanAndReturn)
        {
            Intent returnIntent = getIntent();
            returnIntent.putExtra("SCAN_RESULT", code);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        else if (etape != null && etape.hasEntry(code))
        {
            // For a code already in the Etape, the error beep and the red already-scanned message
            // are both shown only once a sound has loaded; nothing is saved and no dialog opens.
            if (loaded)
            {
                soundPool.play(bipNokId, 1, 1, 1, 0, 1);
                lastScannedCb.setTextColor(Color.RED);
                lastScannedCb.setText(getString(R.string.scan_lecture_cb_deja_scanne));
            }
        }
        else if (etape != null)
        {
            DialogInterface.OnClickListener forcerListener;
            DialogInterface.OnClickListener fermerListener;

            // The whole code must match, since matches() is used. Example: with regex "\d{13}",
            // the code "12345" fails and opens the error dialog.
            if (!ignoreRegex && regex && !pattern.matcher(code).matches())
            {
                CustomDialog dialog = new CustomDialog(this);
                dialog.setDialogMessage(regexMessage);
                dialog.setDialogTitle("Erreur");

                forcerListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        processCode(code, true, ignorePattern);
                    }
                };
                fermerListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                // Without forcerRegex only Close is offered, so a code failing the regex cannot be
                // saved.
                if (forcerRegex)
                {
                    dialog.setPositiveButton(getString(R.string.forcer), forcerListener);
                    dialog.setNegativeButton(getString(R.string.annuler), fermerListener);
                }
                else
                {
                    dialog.setNegativeButton(getString(R.string.fermer), fermerListener);
                }

                dialog.show();
                // A false ok also skips the pattern check below; after a force, the recursive call
                // runs that check on its own.
                ok = false;
            }
            // Stays null when neither check is active or the pattern check was forced, and
            // saveEntry then receives null.
            List<String> linkedCommandes = null;
            if ((controleAttendu || patternScanEnabled) && !ignorePattern && ok)
            {
                linkedCommandes = new ArrayList<>();
                boolean corresponds = false;
                if (controleAttendu)
                {
                    // Every expected entry with the same code adds its order id; any hit makes the
                    // pattern lists below unused.
                    for (ScannedItem s : codeBarres)
                    {
                        if (s.isZeroDate() && s.getCb().equals(code))
                        {
                            corresponds = true;
                            linkedCommandes.add(s.getCommandeId());
                        }
                    }
                }

                if (!corresponds)
                {
                    if (patternScanEnabled)
                    {
                        // Each order with a matching pattern is added, once per matching pattern.
                        // Example: "A12-5" matches "^A12-\d+$" of order X, so X is linked; another
                        // order with a matching pattern is linked too.
                        for (Map.Entry<String, List<Pattern>> p : patterns.entrySet())
                        {
                            String commande = p.getKey();
                            // This local list hides the patterns field for the rest of the loop.
                            List<Pattern> patterns = p.getValue();

                            for (Pattern pattern : patterns)
                            {
                                if (pattern.matcher(code).matches())
                                {
                                    corresponds = true;
                                    linkedCommandes.add(commande);
                                }
                            }
                        }
                    }
                    // No expected entry and no pattern matched, so the error dialog opens; its
                    // Force button exists only when forcerPattern is true.
                    if (!corresponds)
                    {
                        CustomDialog dialog = new CustomDialog(this);
                        dialog.setDialogMessage(patternScanMessage);
                        dialog.setDialogTitle(getString(R.string.erreur));

                        forcerListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // The regex check already passed or was forced, so ignoreRegex is
                                // passed on unchanged.
                                processCode(code, ignoreRegex, true);
                            }
                        };
                        fermerListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        };

                        if (forcerPattern)
                        {
                            dialog.setPositiveButton(getString(R.string.forcer), forcerListener);
                            dialog.setNegativeButton(getString(R.string.annuler), fermerListener);
                        }
                        else
                        {
                            dialog.setNegativeButton(getString(R.string.fermer), fermerListener);
                        }

                        dialog.show();
                        ok = false;
                    }
                }
            }
            // Only here is the code stored, with the order ids gathered above, before the list is
            // refilled and the counters redrawn.
            if (ok)
            {
                if (loaded) soundPool.play(bipOkId, 1, 1, 1, 0, 1);

                lastScannedCb.setText("");
                etape.saveEntry(code, linkedCommandes);

                codeBarres.clear();
                codeBarres.addAll(etape.getEntries());

                refreshCounters();
                adapter.notifyDataSetChanged();
            }
            else
            {
                if (loaded) soundPool.play(bipNokId, 1, 1, 1, 0, 1);
            }
            // Runs after every code handled with an Etape, whether it was saved or not.
            hideKeyboard();
        }

    }

    private void refreshCounters()
    {
        int nbFlashes = 0;
        int nbAttendu = 0;
        // In scan-and-return mode counters and the delete button are hidden and the label shows
        // SCAN_LABEL or nothing.
        if (scanAndReturn)
        {
            flashCount.setVisibility(View.GONE);
            expectedCount.setVisibility(View.GONE);
            suppLastButton.setVisibility(View.GONE);
            if (getIntent().hasExtra("SCAN_LABEL"))
                lastScannedCb.setText(getIntent().getStringExtra("SCAN_LABEL"));
            else
                lastScannedCb.setText("");
        }
        else
        {
            flashCount.setVisibility(View.VISIBLE);
            expectedCount.setVisibility(View.VISIBLE);
            suppLastButton.setVisibility(View.VISIBLE);
            // nbAttendu counts expected or checked entries, and nbFlashes counts entries with a
            // real date. Example: two unscanned expected entries, one checked scan and one
            // unchecked scan give expected 3 and flashed 2.
            for (ScannedItem s : codeBarres)
            {
                if (s.isZeroDate() || s.isChecked())
                {
                    nbAttendu++;
                }
                if (!s.isZeroDate())
                {
                    nbFlashes++;
                }
            }
            flashCount.setText(getString(R.string.scan_lecture_cb_nb_flash_x, String.valueOf(nbFlashes)));
            // Delete-last is usable only when at least one scanned entry exists.
            suppLastButton.setEnabled(nbFlashes > 0);
            expectedCount.setText(getString(R.string.scan_lecture_cb_nb_attendu_x, String.valueOf(nbAttendu)));
        }
    }

    @Override
    public void onBackPressed()
    {
        // The Etape is placed in the result before the base class closes the screen, so the caller
        // sees the current entries.
        setEtapeResult();
        super.onBackPressed();
    }

    @Override
    protected void goBack()
    {
        setEtapeResult();
        super.goBack();
    }

    private void setEtapeResult()
    {
        // Reuses the Intent created in onCreate, so each call overwrites the ETAPE extra with the
        // current Etape.
        result.putExtra("ETAPE", etape);
        this.setResult(RESULT_OK, result);
    }

}
