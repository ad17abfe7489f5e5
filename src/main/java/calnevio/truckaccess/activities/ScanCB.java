/*
 * Runs a barcode scanning screen on top of the ZXing capture activity, taking codes either from
 * the camera decoder or from a text field that a hardware scanner fills and ends with a newline.
 * By default each code is checked against the codes already recorded in the first sub-step,
 * optionally matched against a regex passed in the intent, and then added to the step. After every
 * change the whole step is put back on the result intent, so the caller always receives the latest
 * list. In scan-and-return mode the first code is handed back as SCAN_RESULT and the screen
 * closes. onCreate has to read the extras before the views are bound and refreshed, because
 * refreshView depends on scanMode and step.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanCB extends CaptureActivity {
    private Intent inputIntent;
    private Intent resultIntent;
    private Button deleteLastButton;
    private Button torchButton;
    private Button listButton;
    private TextView lastCodeView;
    private TextView countView;
    private EditText codeEdit;
    private Etape step;
    private SoundPool soundPool;
    private int beepOkId;
    private int beepNokId;
    /**
     * Set to true by the load-complete listener for whichever sample finishes first, and checked
     * before every beep, so codes handled before loading play no sound; a duplicate code then also
     * gets no red message, because that message sits inside the same check.
     */
    boolean soundLoaded = false;
    private boolean torchOn = false;
    private boolean regexEnabled = false;
    private String regex = null;
    private Pattern pattern = null;
    private String regexMessage = null;
    /**
     * Defaults to true, so a code that fails the regex can be forced through unless the caller
     * explicitly passes false.
     */
    private boolean regexOptional = true;
    private boolean scanMode = false;
    public static String scanAndReturn = "SCAN_AND_RETURN";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_cb);

        inputIntent = getIntent();
        if (inputIntent != null) {
            // The step must be supplied outside scan mode, because refreshView and processCode
            // call getSubEtape(0) on it without a null check.
            step = inputIntent.getParcelableExtra("ETAPE");
            resultIntent = new Intent();

            // scanMode is switched on only when the SCAN_MODE extra equals the scanAndReturn
            // constant; any other value keeps the normal accumulate-and-check mode.
            if (inputIntent.hasExtra("SCAN_MODE") && inputIntent.getStringExtra("SCAN_MODE").equals(scanAndReturn)) {
                scanMode = true;
            }

            if (inputIntent.hasExtra("CODEBARRE_REGEX")) {
                regexEnabled = true;
                regex = inputIntent.getStringExtra("CODEBARRE_REGEX");
                // Pattern.compile throws PatternSyntaxException for an invalid expression, and
                // that exception escapes onCreate.
                pattern = Pattern.compile(regex);

                if (inputIntent.hasExtra("CODEBARRE_REGEX_MESSAGE")) {
                    regexMessage = inputIntent.getStringExtra("CODEBARRE_REGEX_MESSAGE");
                }
                if (inputIntent.hasExtra("CODEBARRE_REGEX_OPTIONAL")) {
                    regexOptional = inputIntent.getBooleanExtra("CODEBARRE_REGEX_OPTIONAL", true);
                }
            }
        }

        bindViews();
        setListeners();
        refreshView();

        // Set the volume keys to control this application's
        // sound stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A pool limited to one stream plays at most one beep at a time, on the music stream that
        // the volume keys were just bound to.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        beepOkId = soundPool.load(this, R.raw.bipok, 1);
        beepNokId = soundPool.load(this, R.raw.bipnok, 1);
    }

    /**
     * The flag starts false and the torch is assumed off on entry, so the first press turns it on
     * and each later press flips it.
     */
    public void toggleTorch() {
        if (torchOn) {
            torchOn = false;
        } else {
            torchOn = true;
        }

        super.setTorch(torchOn);
    }

    private void bindViews() {
        deleteLastButton = (Button) this.findViewById(R.id.btSupprLast);
        torchButton = (Button) this.findViewById(R.id.btTorch);
        listButton = (Button) this.findViewById(R.id.btList);
        countView = (TextView) this.findViewById(R.id.nbCb);
        lastCodeView = (TextView) this.findViewById(R.id.tvLastCb);
        codeEdit = (EditText) findViewById(R.id.editCb);
    }


    private void setListeners() {
        deleteLastButton.setOnClickListener(deleteLastListener);
        torchButton.setOnClickListener(torchListener);
        // Asking for focus again on every focus change keeps the field as the target for scanner
        // keystrokes, and the soft keyboard is hidden each time.
        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                codeEdit.requestFocus();
                hideKeyboard();
            }
        });

        codeEdit.requestFocus();
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                hideKeyboard();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: text "AB12\n" has length 5 and ends in a newline, so after 5 ms the
                // field is cleared and "AB12" is submitted. A lone "\n" (length 1) is ignored and
                // stays in the field. Posting the work lets the current change notification finish
                // before setText("") edits the field again.
                if (s.length() > 1 && s.charAt(s.length() - 1) == '\n') {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The text is read when the runnable runs, so characters that arrive
                            // within the 5 ms delay are included, and every newline is removed,
                            // not just the final one.
                            String code = codeEdit.getText().toString().replace("\n", "");
                            codeEdit.setText("");
                            submitCode(code);
                        }
                    }, 5L);
                }
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent(ScanCB.this, ListeCb.class);
                // The list screen gets only the first sub-step; whatever it returns is picked up
                // in onActivityResult under the request code R.id.detBtLstScan.
                listIntent.putExtra("ETAPE", step.getSubEtape(0));
                startActivityForResult(listIntent, R.id.detBtLstScan);
                ScanCB.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });
    }


    private void hideKeyboard() {
        // Both the window-level hidden state and an explicit hide request on the focused view's
        // token are needed, because the field holds focus almost constantly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = this.getCurrentFocus();
        //this will check for the keyboard and hide it
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Returning true without calling super shows the menu exactly as onCreateOptionsMenu built
        // it.
        return true;
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        submitCode(rawResult.getText());
        // The preview restarts after 1.5 s so the camera can decode the next code; in scan mode
        // the activity is already finishing.
        restartPreviewAfterDelay(1500L);
    }

    private void submitCode(String code) {
        // Both camera and keyboard input go through regex verification; only the Forcer button in
        // the regex dialog calls processCode with false.
        this.processCode(code, true);
    }

    private void processCode(final String code, boolean verifyRegex) {
        if (scanMode) {
            // Returns the activity's own launching intent with SCAN_RESULT added and skips both
            // the duplicate and regex checks.
            Intent returnIntent = getIntent();
            returnIntent.putExtra("SCAN_RESULT", code);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            Etape sStep = step.getSubEtape(0);

            boolean bOk = true;

            // Recherche présence
            boolean bPresent = false;
            // Compares with getCb of every recorded entry in the first sub-step; continuing after
            // a match does not change the result.
            for (int i = 0; i < sStep.bilans.size(); i++) {
                if (code.equals(sStep.bilans.get(i).getCb())) bPresent = true;
            }

            // Son
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // A duplicate gets the error beep and a red message, is never added, and is not
            // checked against the regex.
            if (bPresent) {
                if (soundLoaded) {
                    soundPool.play(beepNokId, 1f, 1f, 1, 0, 1f);
                    lastCodeView.setTextColor(Color.RED);
                    lastCodeView.setText(getString(R.string.scan_lecture_cb_deja_scanne));
                }
            } else {
                if (verifyRegex && regexEnabled) {
                    // matches() requires the whole code to fit the pattern: with "\\d{3}", "123"
                    // passes but "1234" and "A123" fail.
                    Matcher matcher = pattern.matcher(code);
                    if (!matcher.matches()) {
                        CustomDialog messageDialog = new CustomDialog(this);
                        messageDialog.setDialogMessage(regexMessage);
                        messageDialog.setDialogTitle("Erreur");

                        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Forcing runs processCode again without the regex, so the
                                // duplicate check still applies before the code is added.
                                processCode(code, false);
                            }
                        };

                        DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };

                        // When the regex is optional the dialog offers Forcer and cancel;
                        // otherwise it offers only close, and the code is dropped.
                        if (regexOptional) {
                            messageDialog.setPositiveButton("Forcer", positiveClick);
                            messageDialog.setNegativeButton(getString(R.string.annuler), negativeClick);
                        } else {
                            messageDialog.setNegativeButton(getString(R.string.fermer), negativeClick);
                        }

                        messageDialog.show();
                        bOk = false;
                    }
                }

                if (bOk) {
                    if (soundLoaded) {
                        soundPool.play(beepOkId, 1f, 1f, 1, 0, 1f);
                    }
                    lastCodeView.setText(code);
                    // The full step is put on the result intent and set as the result after each
                    // addition, so the caller gets the current list however the screen closes.
                    step.addBilan(code);
                    resultIntent.putExtra("ETAPE", step);
                    setResult(Activity.RESULT_OK, resultIntent);
                    refreshView();
                } else {
                    if (soundLoaded) {
                        soundPool.play(beepNokId, 1f, 1f, 1, 0, 1f);
                    }
                }
            }
        }
    }

    private View.OnClickListener deleteLastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_body);
            DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // refreshView disables this button when the first sub-step has no entries, yet
                    // the index removed here comes from step.bilans, which is the list addBilan
                    // writes to.
                    int count = step.bilans.size();
                    step.removeBilanAt(count - 1);
                    resultIntent.putExtra("ETAPE", step);
                    setResult(Activity.RESULT_OK, resultIntent);
                    refreshView();
                }
            };

            String title = getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_title);
            DialogHelper.showConfirmDialog(title, message, ScanCB.this, positiveButtonClickListener);
        }
    };

    private View.OnClickListener torchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleTorch();
        }
    };

    /**
     * In scan mode the count is cleared, the delete button is hidden and the optional SCAN_LABEL
     * is shown. Otherwise the view shows the last code and the count from the first sub-step; for
     * example, three entries show the third code and a count formatted with "3".
     */
    private void refreshView() {
        if (scanMode) {
            countView.setText("");
            deleteLastButton.setVisibility(View.GONE);
            if (getIntent().hasExtra("SCAN_LABEL")) {
                lastCodeView.setText(getIntent().getStringExtra("SCAN_LABEL"));
            } else {
                lastCodeView.setText("");
            }
        } else {
            // Resets the red colour left by a duplicate-code message before showing the current
            // state.
            lastCodeView.setTextColor(Color.WHITE);
            Etape sStep = step.getSubEtape(0);
            if (sStep.bilans.size() > 0) {
                lastCodeView.setText(sStep.bilans.get(sStep.bilans.size() - 1).getCb());
                countView.setText(getString(R.string.scan_lecture_cb_nb_x, String.valueOf(sStep.bilans.size())));
                deleteLastButton.setEnabled(true);
            } else {
                lastCodeView.setText(getString(R.string.scan_lecture_cb_dernier_aucun));
                countView.setText(getString(R.string.scan_lecture_cb_nb_aucun));
                deleteLastButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The list screen may send back an edited step. If it returns no intent or no ETAPE, the
        // current step is kept, and in either case it is published again as the result.
        if (imageReturnedIntent != null) {
            Parcelable tmp = imageReturnedIntent.getParcelableExtra("ETAPE");
            if (tmp != null) {
                step = (Etape) tmp;
            }
        }
        resultIntent.putExtra("ETAPE", step);
        setResult(Activity.RESULT_OK, resultIntent);
        refreshView();
    }
}
