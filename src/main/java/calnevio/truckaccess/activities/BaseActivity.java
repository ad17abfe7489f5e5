/*
 * Base class for the app's screens: on create and on each resume it asks in one dialog for missing
 * dangerous permissions and for the battery-optimization exemption, then reapplies the stored
 * locale, wires the back button, loads the logo and adds the data/geolocation and credential
 * warnings to the action bar. On resume it also fills empty stored login fields from the encrypted
 * auth string. On each start it checks for an app update or unseen changelog rows, and warns if
 * the local database rolled back. Five quick taps on the action bar switch a debug overlay that is
 * shared by every screen through static state. Touches are ignored from finish() or
 * startActivityForResult() until the next onResume().
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.Counter;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.update.AppVersion;
import calnevio.truckaccess.service.LocationTracker;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.AuthTask;
import calnevio.truckaccess.tools.AesDecryptor;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.LogoManager;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Classe mère des activités Android (vues) de l'application
 */
public class BaseActivity extends Activity {
    /**
     * Dialog currently shown by checkRequiredActions, kept so the next call can dismiss it before
     * building a new one.
     */
    private CustomDialog messageDialog = null;
    /**
     * Set by finish() and startActivityForResult(), cleared in onResume(); while true,
     * dispatchTouchEvent drops every touch.
     */
    private boolean touchBlocked = false;
    /**
     * Static, so toggling the overlay on one screen turns it on for every screen that resumes
     * afterwards.
     */
    private static Boolean debugOverlayEnabled = false;
    /**
     * Static timer that refreshes the overlay; only one exists at a time because
     * updateDebugOverlay cancels the old one before scheduling a new one.
     */
    private static Timer debugTimer = null;
    /**
     * Overlay text view, created lazily inside this activity's content view by the timer task.
     */
    private TextView debugView = null;
    private GestureDetector gestureDetector;
    /**
     * Assigned by the first, synchronous run in loadLogo; checkSettingsBanner anchors to it and
     * showCredentialError removes it.
     */
    private ImageView logoView;
    private View backButton;

    /**
     * Subclasses can override this; both the back button and onBackPressed route their navigation
     * through the logic here.
     */
    protected void goBack() {
        finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this request code are handled, and the only action taken is the
        // AppVersion callback for RESULT_FIRST_USER; the other results are just logged.
        if ( requestCode == 424242 ) {
            if ( resultCode == Activity.RESULT_FIRST_USER ) {
                AppVersion.onInstallFirstUser();
                Log.v("INSTALL", "RESULT_FIRST_USER");
            } else if ( resultCode == Activity.RESULT_CANCELED ) {
                Log.v("INSTALL", "RESULT_CANCELED");
            } else if ( resultCode == Activity.RESULT_OK ) {
                Log.v("INSTALL", "RESULT_OK");
            }
        }
    }

    /**
     * Called from onCreate and again from every onResume, so the dialog built in onCreate is
     * dismissed and rebuilt by the first resume.
     */
    public void checkRequiredActions() {
        // il ne faut pas faire d'encombrement indéfini
        if ( messageDialog != null ) {
            // Dismissing first keeps repeated resumes from stacking several identical dialogs on
            // top of each other.
            messageDialog.dismiss();
            messageDialog = null;
        }

        //infos d'accept pour les permissions
        List<String> listToAccept = new ArrayList<String>();

        // Runtime permissions exist only from API 23, so below that the list stays empty.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  ) {
            PackageManager pm = getPackageManager();

            // Permissions
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                if (packageInfo.requestedPermissions != null) {
                    for (String permission : packageInfo.requestedPermissions) {
                        PermissionInfo permissionInfo = null;
                        try {
                            permissionInfo = pm.getPermissionInfo(permission, 0);
                            // From API 28 getProtection() returns the base level directly; older
                            // versions mask protectionLevel to drop the flag bits.
                            int protectionLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? permissionInfo.getProtection() : permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                            // Only dangerous permissions that are not yet granted are collected;
                            // normal permissions are granted at install and are skipped.
                            if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                                if ( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                                    listToAccept.add(permission);
                                    Log.w("APActivity", "Need to ask for permission: " + permission);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
            }
        }

        // Service tacker business
        LocationTracker locationTracker = LocationTracker.getInstance();
        // Runs on every call, whether or not the dialog below is shown.
        locationTracker.checkSettings(this);

        // Requette l'exclusion du service de l'optimisation de la batterie
        Boolean showIgnoringBattery = false;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The exemption is requested only when the system says the app is not yet ignoring
            // battery optimizations.
            if ( powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                showIgnoringBattery = true;
            }
        }

        // One dialog covers both needs; if permissions are granted and the exemption exists, no
        // dialog is shown.
        if ( showIgnoringBattery || !listToAccept.isEmpty() ) {
            //value copies
            final boolean batteryExemption = showIgnoringBattery;
            final BaseActivity activity = this;
            final String packageName = this.getPackageName();
            final String[] permissions = listToAccept.toArray(new String[0]);
            messageDialog = new CustomDialog(this);
            messageDialog.setDialogTitle(getString(R.string.ap_activity_action_required_dialog_title));
            messageDialog.setDialogMessage(getString(R.string.ap_activity_action_required_dialog_body));
            messageDialog.setPositiveButton(getString(R.string.ap_activity_action_required_dialog_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Run in UI thread
                    if ( permissions != null && permissions.length > 0 ) {
                        // The request code 789 is the one onRequestPermissionsResult handles.
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, 789);
                    }
                    if ( batteryExemption ) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The settings screen needs the "package:" URI to know which app to
                        // exempt.
                        intent.setData(Uri.parse("package:" + packageName));
                        activity.startActivity(intent);
                    }
                }
            });

            messageDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 789:
                boolean needRecreate = false;
                // Each permission is paired with its result by index; a missing result keeps the
                // -2 value, so it is neither granted nor denied.
                for (int i = 0; i < permissions.length; i++) {
                    int grantResult = -2; // NOT_TESTED = -2;
                    if ( i < grantResults.length ) {
                        grantResult = grantResults[i];
                    }

                    String result = "";
                    switch (grantResult) {
                        case PackageManager.PERMISSION_GRANTED:
                            result = "";
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            result = "";
                            // Any single denial sets the flag, e.g. results [GRANTED, DENIED] give
                            // needRecreate = true.
                            needRecreate = true;
                            break;
                    }
                    String report = "" + result + ": " + permissions[i];
                    if (!result.equals("granted")) {
                        Log.w("APActivity", report);
                    } else {
                        Log.d("APActivity", report);
                    }
                }
                // The view is rebuilt only when no permission was denied and the database reports
                // app state 1.
                if ( !needRecreate && LocalDbManager.getHelper().getAppState() == 1 ) {
                    // on rafraichit la vue
                    recreate();
                }
                break;
            default:
                // Results for any other request code are ignored.
                return;
        }
    }

    @Override
    protected void onResume() {
        // gestion du retour vers Accueil
        if ( PreferenceStore.getBooleanSetting(this, "GO_TO_HOME", false) ) {
            // Reset before redirecting so the redirect happens once and not on every later resume.
            PreferenceStore.putSetting(BaseActivity.this, PreferenceStore.BOOLEAN, "GO_TO_HOME", "false");
            // redirection home
            Intent startMain = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            if (startMain != null) {
                // These flags clear the whole task, so the home screen starts as the only activity
                // in a fresh task.
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            finish();
        }

        // Touch dispatch is reopened here after finish() or startActivityForResult() blocked it.
        touchBlocked = false;

        checkRequiredActions();

        // Force Config locale d'apres la préférence stockée
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.applyLocale(this);

        // the backButton is not present everywhere
        backButton = findViewById(R.id.activityBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        // Must come before checkSettingsBanner and showCredentialError because the first logo
        // attempt runs immediately and assigns logoView, which both of them use.
        loadLogo();

        // ajout des pictos dans la barre d'action
        checkSettingsBanner();

        // si utilisateur ou mdp incorrects
        showCredentialError();

        // si certains champs sont vides, on les restaure depuis la chaîne d'authentification
        String deviceId = PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_ID"); //ne pas decrypter, juste tester si vide ou pas
        String pwd = PreferenceStore.getSetting(this, PreferenceStore.STRING, ""); // ne pas decrypter, juste tester si vide
        // Restoring runs only when either stored value is null or empty; the stored values are
        // tested for emptiness, not read.
        if ( deviceId == null || deviceId.isEmpty() || pwd == null || pwd.isEmpty()) {
            // on recupere les données de connexion
            String userAuthString = PreferenceStore.getSetting(this, PreferenceStore.STRING, "PREFCODE_USER_AUTH_STRING");
            if ( userAuthString != null && !userAuthString.isEmpty() ) {
                // Both accepted prefixes have the same length, so one substring length strips
                // either of them.
                if ( userAuthString.startsWith("[TruckAccessAuth2]") || userAuthString.startsWith("<TruckAccessAuth2>") ) {
                    String payload = userAuthString.substring("[TruckAccessAuth2]".length());
                    try {
                        AesDecryptor decryptor = new AesDecryptor();
                        String decryptedPayload = new String(decryptor.decrypt(payload), "UTF-8").trim();
                        String[] values = decryptedPayload.split("\\|");
                        String mode = "1";
                        int offset = 0;
                        // Six fields mean a leading mode value that shifts the rest by one; five
                        // fields keep mode "1". With six, urlSite is values[1], deviceId values[4]
                        // and pwd values[5].
                        if ( values.length == 6 ) {
                            offset = 1;
                            mode = values[0];
                        }
                        // Fewer fields than expected throw ArrayIndexOutOfBoundsException, which
                        // the catch below logs, and nothing is stored.
                        pwd = values[4+offset];
                        String userId = values[1 + offset];
                        String group = values[2+offset];
                        deviceId = values[3+offset];
                        String urlSite = values[0+offset];
                        // Written with the application context so the values do not depend on this
                        // activity.
                        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV", mode);
                        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "", pwd);
                        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_ID", deviceId);
                        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "", urlSite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onResume();

        // Runs after super.onResume so the overlay follows the current activity: the shared timer
        // is cancelled and rescheduled against this screen.
        updateDebugOverlay();
    }

    private void updateDebugOverlay() {
        // Cancelling first stops a timer that another screen may have started, so only one refresh
        // loop runs.
        if ( debugTimer != null ) {
            debugTimer.cancel();
            debugTimer = null;
        }
        if ( debugOverlayEnabled ) {
            debugTimer = new Timer();
            // Starts with no delay and repeats every 500 ms; each tick posts its work to the UI
            // thread because timer tasks run on a background thread.
            debugTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean first = false;
                            // The view is created on the first tick that finds the content
                            // container; first is set even if none was found.
                            if ( debugView == null ) {
                                // no debugView, let's create one if we can find a content view
                                ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
                                if ( container != null ) {
                                    debugView = new TextView(BaseActivity.this);

                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                    debugView.setBackgroundColor(Color.argb(128, 0, 0, 0));
                                    debugView.setTextColor(Color.WHITE);
                                    // Not clickable or focusable, so the overlay does not take
                                    // input from the screen below it.
                                    debugView.setClickable(false);
                                    debugView.setFocusable(false);

                                    container.addView(debugView, layoutParams);
                                }
                                first = true;
                            }
                            if ( debugView != null ) {
                                // we have a debugView, let's fill it with the appropriate values
                                LocalDbManager db = LocalDbManager.getHelper();
                                SimpleDateFormat sdf = new SimpleDateFormat("", Locale.FRANCE);
                                String dateTime = sdf.format(Calendar.getInstance().getTime());
                                int appState = db.getAppState();
                                String strAppState = "";
                                // Known states 0, 1, 3 and 5 get fixed labels; any other state
                                // shows its raw number.
                                switch (db.getAppState()) {
                                    case 0 :
                                        strAppState = "";
                                        break;
                                    case 1 :
                                        strAppState = "";
                                        break;
                                    case 3 :
                                        strAppState = "";
                                        break;
                                    case 5 :
                                        strAppState = "";
                                        break;
                                    default:
                                        strAppState = String.valueOf(appState);
                                        break;
                                }
                                String debugInfos = dateTime + "\n" +
                                        "\n" +
                                        "USER_LIB: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "USER_LIB") + "\n" +
                                        "USER_ID: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "USER_ID") + "" + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "") + "\n" +
                                        "USER_CORRESP: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "USER_CORRESP") + "\n" +
                                        "USER_GROUP: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "USER_GROUP") + "\n" +
                                        "USER_TYPE: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "USER_TYPE") + "\n" +
                                        "USER_AUTH_STRING: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "PREFCODE_USER_AUTH_STRING") + "" + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "") + "\n" +
                                        "PUSH_SRV_URL: " + PreferenceStore.getSetting(BaseActivity.this, PreferenceStore.STRING, "PUSH_SRV_URL") + "\n" +
                                        "SCENARIO_LOADED_AFTER_AUTHENTIFICATION: " + PreferenceStore.getBooleanSetting(BaseActivity.this, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", true) + "\n" +
                                        "CONFIG_LOADED_AFTER_AUTHENTIFICATION: " + PreferenceStore.getBooleanSetting(BaseActivity.this, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", true) + "\n" +
                                        "MODEL_LOADED_AFTER_AUTHENTIFICATION: " + PreferenceStore.getBooleanSetting(BaseActivity.this, "MODEL_LOADED_AFTER_AUTHENTIFICATION", true) + "\n" +
                                        "AppState: " + strAppState + "\n" +
                                        "isOnline: " + WebServiceClient.isNetworkAvailable() + "\n" +
                                        "isDataActivated: " + AppConfig.getInstance().isDataEnabled() + "\n" +
                                        "bdd.isAvailable: " + db.isAvailable() + "" + db.isReadOnly() + "\n" +
                                        "bdd.isDbLockedByCurrentThread: " + db.isLockedByCurrentThread() + "\n" +
                                        "bdd.isDatabaseIntegrityOk: " + db.isIntegrityOk();
                                String pendingReport = Counter.formatReport(db.getSyncCounts());
                                // The pending-data section is appended only when the counter
                                // report is non-empty.
                                if ( !pendingReport.equals("") ) {
                                    debugInfos += "\n" + "Pending data:" + "\n" + pendingReport;
                                }
                                debugView.setText(debugInfos);

                                // The text is copied only on the tick that created the view, not
                                // every 500 ms.
                                if (first) {
                                    // on copy dans le presse-papier
                                    ClipboardManager clipboard = (ClipboardManager) BaseActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // sans les identifiants : d'autres applications lisent le presse-papier
                                    ClipData clip = ClipData.newPlainText("debug", debugInfos.replaceAll("(?m)^(USER_ID|USER_AUTH_STRING): .*$", "$1: ***"));
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                        }
                    });

                }
            }, 0, 500);
        } else {
            // When disabled, the overlay is removed from its parent and the field is cleared, so
            // the next enable creates a new view.
            if ( debugView != null ) {
                ViewGroup parent = (ViewGroup) debugView.getParent();
                parent.removeView(debugView);
                debugView = null;
            }
        }

    }

    private void toggleDebugOverlay() {
        // Flips the static flag, so the new state carries over to every screen that resumes later.
        debugOverlayEnabled = !debugOverlayEnabled;
        updateDebugOverlay();
    }

    private void loadLogo() {
        // The handler posts retries on the thread that runs loadLogo, which is the UI thread from
        // onResume.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            // These counters belong to this runnable instance, so each loadLogo call starts with
            // three retries.
            int retry = 3;
            int delay = 500;
            @Override
            public void run() {
                // retries while the logo file is not available yet
                logoView = (ImageView) findViewById(R.id.imageMobileLogo);
                String targetPath = LogoManager.getLogoPath();
                // With no logo view in the layout nothing is retried; with no file yet, it tries
                // up to four times in all: now, then after 500, 1000 and 1500 ms.
                if (logoView != null) {
                    if ( targetPath != null ) {
                        // decodeFile is called only when a path exists; LogoManager decides when
                        // that is.
                        Bitmap bitmap = BitmapFactory.decodeFile(targetPath);
                        logoView.setImageBitmap(bitmap);
                    } else if ( retry > 0 ) {
                        --retry;
                        handler.postDelayed(this, delay);
                    }
                }
            }
        };
        runnable.run();
    }

    private void showCredentialError() {
        // Message erreur en barre d'action
        boolean error = PreferenceStore.getBooleanSetting(this, "ERROR_USER_CREDENTIALS", false);
        // The flag is read from preferences, so the banner is rebuilt on each resume while the
        // flag is true.
        if (error) {
            ViewGroup actionBarContainer = (ViewGroup) findViewById(R.id.actionBar);

            if (actionBarContainer != null) {
                // Converts 30 dp to pixels, e.g. 60 px on a screen with density 2.0.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, TruckAccessMobileApplication.getAppContext().getResources().getDisplayMetrics());

                // The logo is taken out so the icon and message take its place in the centre of
                // the bar.
                actionBarContainer.removeView(logoView);
                LinearLayout ll = new LinearLayout(this);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The row is centred in the action bar, which is cast as a RelativeLayout through
                // these params.
                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ll.setLayoutParams(relativeParams);

                ImageView config = new ImageView(this);
                config.setId(R.id.imgConfig);
                config.setImageResource(R.drawable.sens_interdit);
                config.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                ll.addView(config);

                TextView errorLabel = new TextView(this);
                errorLabel.setText(R.string.header_mot_de_passe_incorrect_contact_admin);
                errorLabel.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                errorLabel.setGravity(Gravity.CENTER_VERTICAL);
                errorLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(errorLabel);

                actionBarContainer.addView(ll);
            }
        }
    }

    private void checkSettingsBanner() {
        //activation module Data
        AppConfig appConfig = AppConfig.getInstance();
        ViewGroup actionBarContainer = (ViewGroup) findViewById(R.id.actionBar);
        boolean isDataActivated = appConfig.isDataEnabled();
        boolean isGeolocActivated = appConfig.isGeolocEnabled();
        // The stop icon is added only when the bar and logo exist and data or geolocation is off.
        if ( actionBarContainer != null && logoView != null && (!isDataActivated || !isGeolocActivated) ) {
            // Copies the logo's params, which must be RelativeLayout params for this cast, then
            // adds a right-of rule so the icon sits beside the logo.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) logoView.getLayoutParams());
            //# lier la vue à son double à gauche
            params.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
            //ajout d'une image stop
            ImageView config = new ImageView(this);
            config.setImageResource(R.drawable.sens_interdit);
            config.setLayoutParams(params);
            actionBarContainer.addView(config);
        }
        // à moins que l'on soit dans Accueil
        if ( ! (this instanceof Accueil) ) {
            String toast = null;
            // One message for both disabled, else one for whichever is off, e.g. data on and
            // geolocation off gives the geolocation toast.
            if ( !isDataActivated && !isGeolocActivated ) {
                toast = getString(R.string.ap_activity_toast_data_et_geoloc_disable);
            } else if (!isDataActivated) {
                toast = getString(R.string.ap_activity_toast_data_disable);
            } else if ( !isGeolocActivated ) {
                toast = getString(R.string.ap_activity_toast_geoloc_disable);
            }
            if ( toast != null ) {
                Toast.makeText(getBaseContext(), toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the first permission/battery check happens before the
        // content view is set.
        checkRequiredActions();

        super.onCreate(savedInstanceState);

        // Force Config locale d'apres la préférence stockée
        AppConfig appConfig = AppConfig.getInstance();
        // Applied again here so the activity is created with the stored language, and again on
        // every resume.
        appConfig.applyLocale(this);

        gestureDetector = new GestureDetector(this, gestureListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Five quick taps on the action bar toggle the debug overlay
        ViewGroup actionBar = (ViewGroup) findViewById(R.id.actionBar);
        // Layouts use one of two ids for the bar, and the second is tried only if the first is
        // missing.
        if ( actionBar == null ) {
            actionBar = (ViewGroup) findViewById(R.id.activityActionBar);
        }
        if ( actionBar != null ) {
            actionBar.setOnClickListener(new View.OnClickListener() {
                // Tap state lives in this listener, one per activity instance.
                int count = 0;
                long lastClick = 0;
                @Override
                public void onClick(View v) {
                    // A tap within 500 ms of the previous one extends the run; otherwise the run
                    // restarts at 1. Taps at 0, 300, 600, 900 and 1200 ms reach 5 and toggle.
                    if ( System.currentTimeMillis() - lastClick < 500 ) {
                        count += 1;
                    } else {
                        count = 1;
                    }
                    if ( count >= 5 ) {
                        toggleDebugOverlay();
                        // Reset after toggling so a sixth quick tap starts a new run instead of
                        // toggling again.
                        count = 0;
                    }
                    lastClick = System.currentTimeMillis();
                }
            });
        }
    }

    public void finishWithAnimation() {
        this.finish();
        // Called right after finish so the closing screen slides out to the right while the
        // previous one slides in from the left.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    //Détection de gestes sur la vue
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector gets each touch first; only touches it does not consume reach the
        // default handling.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false while blocked keeps taps from reaching views during a transition.
        if (!touchBlocked) {
            return super.dispatchTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        // Blocks touches while the activity is closing so a fast second tap cannot trigger another
        // action.
        touchBlocked = true;
        super.finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Blocks touches until the launched screen returns and onResume clears the flag.
        touchBlocked = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent ev) {
            //Déclaration obligatoire pour un OnGestureListener
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not consumed, so they go on to the default touch handling.
            return false; //all gestures are not consumed
        }
    };

    @Override
    protected void onStart() {
        // Both checks run on every start, so their dialogs can appear each time the screen comes
        // back to the foreground.
        super.onStart();
        checkUpdates();
        checkRollback();
    }

    private void checkUpdates() {
        if ( AppVersion.isUpdateAvailable(this) ) {
            // Notification id 5 is shown here and cancelled in the else branch, so it stays only
            // while an update is pending.
            NotificationHelper.showNotification(5);
            // Alert dialogue box
            final CustomDialog dialog = new CustomDialog(this);
            // Not cancelable, so the user cannot dismiss it by tapping outside or pressing back.
            dialog.setCancelable(false);

            // titre
            dialog.setDialogTitle(getString(R.string.ap_activity_update_dialog_title));

            // message
            dialog.setDialogMessage(getString(R.string.ap_activity_update_dialog_body));

            // Bouton positif
            dialog.setPositiveButton(getString(R.string.ap_activity_update_dialog_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppVersion.installUpdate(BaseActivity.this);
                }
            });

            // Toujours sur le thread UI
            runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        } else {
            NotificationHelper.cancelNotification(5);
            try {
                int appVersion = AppVersion.getVersionCode(this);
                // Stores the version code for which the changelog was last shown; a match means
                // nothing new to show.
                String maj_infos = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "LAST_MAJ_INFOS");
                if ( !String.valueOf(appVersion).equals(maj_infos) ) {
                    int lastVersionCodeSaved = 0;
                    // An empty value keeps 0; a value that does not parse also keeps 0, so every
                    // row up to the current version is shown.
                    if ( !"".equals(maj_infos) ) {
                        try {
                            lastVersionCodeSaved = Integer.valueOf(maj_infos);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    String text = "";
                    for (int i = 0; i < DbSchema.CHANGELOG.length; ++i) {
                        // Rows whose version (column 2) is above the saved one and at most the
                        // current one are shown, e.g. saved 10 and current 12 select rows 11 and
                        // 12.
                        if ( Integer.valueOf(DbSchema.CHANGELOG[i][2]) > lastVersionCodeSaved && Integer.valueOf(DbSchema.CHANGELOG[i][2]) <= appVersion ) {
                            text += "\n" + DbSchema.CHANGELOG[i][0] + "\n" + DbSchema.CHANGELOG[i][1];
                            // The saved version is updated only when at least one row matches;
                            // otherwise the check repeats on the next start.
                            PreferenceStore.putSetting(getApplicationContext(), PreferenceStore.STRING, "LAST_MAJ_INFOS", String.valueOf(appVersion));
                        }
                    }
                    // The dialog is skipped when no row fell in the range.
                    if ( !"".equals(text) ) {
                        // Alert dialogue box
                        final CustomDialog dialog = new CustomDialog(this);
                        dialog.setCancelable(false);

                        // titre
                        dialog.setDialogTitle(getString(R.string.ap_activity_update_infos_dialog_title));

                        // message
                        dialog.setDialogMessage(text);

                        // Bouton positif
                        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
                        });

                        // Toujours sur le thread UI
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.show();
                            }
                        });
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkRollback() {
        // notice about database rollback
        LocalDbManager db = LocalDbManager.getHelper();
        // Runs on every start, before the rollback check.
        db.updateServiceTime();
        // The dialog appears only when the database reports a rollback.
        if ( db.hasRolledBack() ) {
            // Alert dialogue box
            final CustomDialog dialog = new CustomDialog(this);
            dialog.setCancelable(false);

            // titre
            dialog.setDialogTitle(getString(R.string.ap_activity_rollback_dialog_title));

            // message
            dialog.setDialogMessage(getString(R.string.ap_activity_rollback_dialog_body));

            // Bouton positif
            dialog.setPositiveButton(getString(R.string.ap_activity_rollback_dialog_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Accepting re-authenticates with the stored credentials, using the
                    // application context so the task does not hold this activity.
                    new AuthTask().authenticateStoredCredentials(TruckAccessMobileApplication.getAppContext());
                }
            });

            // Bouton négatif
            dialog.setNegativeButton(getString(R.string.ap_activity_rollback_dialog_negative_button), new DialogInterface.OnClickListener() {
                // The negative button runs no code of its own.
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // Toujours sur le thread UI
            runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        }
    }
}
