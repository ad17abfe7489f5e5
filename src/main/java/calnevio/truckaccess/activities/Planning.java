/*
 * Shows the planning list of etapes, filters it with the popup checkboxes and radios, and keeps it
 * current against a background sync. onCreate takes etapes from the intent or loads them from the
 * local database. It restores the filter state, builds the filter lists in updateFilterCriteria
 * and then partitions the etapes in refreshEtapes. The three etape lists, visibleEtapes,
 * hiddenEtapes and allEtapes, are shared by every reload and refresh. A SyncThread and the service
 * post progress codes to messageHandler. Each time the handler sees a service stamp newer than the
 * planning stamp, it reloads and refreshes. Clicks open DetailEtape or a nested Planning, and
 * their results are merged back in onActivityResult.
 */
package calnevio.truckaccess.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import calnevio.truckaccess.R;
import calnevio.truckaccess.SyncThread;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.PlanningView;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.DataSync;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.FilterEvaluator;
import calnevio.truckaccess.tools.HelpOpener;
import calnevio.truckaccess.tools.MessageFactory;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.RuleConfig;
import calnevio.truckaccess.tools.SaisieStorage;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * L'activité présentant le planning, c'est à dire la liste des messages d'action. Un thread est
 * lancé afin de surveiller régulièrement les mises à jour du planning sur le webservice.
 */
public class Planning extends EtapeActivity {

    /**
     * Database source for etapes. It stays null when the intent supplies an etape list, and
     * reloadEtapes then does nothing, so that planning keeps only the etapes it was given.
     */
    private LocalDbManager etapeLoader;

    /**
     * Created in onResume and stopped in onPause and onDestroy, so it only runs while the activity
     * is in the foreground.
     */
    private SyncThread updateThread;

    View saisieButton = null;
    View ideaButton = null;
    View chatButton = null;
    View helpButton = null;
    View backButton2 = null;
    View activityBackButton = null;
    ImageButton planningButton = null;

    TextView razPlanningText;
    TextView majPlanningText;
    TextView logEtatText;
    ViewGroup logLayout;
    ImageView refreshImage;
    ProgressBar refreshProgress;
    RadioGroup affectationGroup;
    RadioButton allRadio;
    RadioButton newRadio;
    RadioButton updatedRadio;
    RadioButton supprRadio;
    RadioButton affecteUserRadio;
    RadioButton affecteAutreRadio;
    CheckBox chargeCheck;
    CheckBox livraisonCheck;
    CheckBox finishedCheck;
    CheckBox closedCheck;
    CheckBox pointLogCheck;
    ProgressBar updateProgress;

    PlanningView planningView;
    ToggleButton filterButton;
    ToggleButton menuButton;
    ViewGroup filterPopupContent;
    ViewGroup menuPopupContent;
    PopupWindow menuPopup;
    Button filterResetButton;

    /**
     * Etapes that passed the last filter and are handed to planningView. reloadEtapes also loads
     * fresh data straight into this list before refreshEtapes partitions it.
     */
    List<Etape> visibleEtapes = new ArrayList<>();
    /**
     * Working list that refreshEtapes rebuilds from hiddenEtapes plus visibleEtapes before
     * partitioning. It is sorted only in first-only mode.
     */
    List<Etape> allEtapes = new ArrayList<>();
    /**
     * Etapes that failed the current filter. They are kept so a later refresh can show them again
     * without a reload.
     */
    List<Etape> hiddenEtapes = new ArrayList<>();

    /**
     * Guards against starting a second SyncThread. onPause and onDestroy reset it so the next
     * onResume starts a new one.
     */
    boolean updateThreadStarted = false;

    // Si l'utilisateur a autorisé à ne voir que ses messages
    boolean userFilterEnabled = false;
    // L'activité est-elle à l'avant plan?
    boolean resumed = false;

    // Est-ce que le planning est ouvert en mode "online" ?
    boolean onlineMode = false;
    /**
     * Marks a nested planning for one voyage. onCreate forces it to true in online mode. When
     * true, the menu button is hidden instead of the activity back button.
     */
    boolean subPlanning = false;

    /**
     * Received from the parent planning. In first-only mode it makes every etape here
     * non-exploitable and is passed on to every child opened from here.
     */
    boolean cannotExploitModeFirstOnly = false;
    String voyageId;
    /**
     * Comes from AppConfig when that setting is set, else from the planning model. It stays false
     * in online mode.
     */
    boolean modeFirstOnly = false;
    /**
     * The planning.massification.validationModeConditional config object. Its "mode" and
     * "conditions" decide whether an etape with sub-etapes is validated one by one.
     */
    JSONObject validationModeConditions;
    RuleConfig planningModel;

    WeakReference<Planning> selfRef;

    /**
     * Set to false by onCreate and onActivityResult, and back to true by onPause and onDestroy. As
     * a result, onResume runs checkEtapeChanged only when resuming after a pause without a result.
     */
    private boolean firstLoad = true;
    /**
     * Allowed etape states, checked against getState(). onCreate seeds 2, 0 and 1, and
     * updateFilterCriteria adds or removes 3 and 4.
     */
    List<Integer> etatCodes = new ArrayList<>();
    /**
     * Allowed ET_TYPE values ("C", "L", "P"), kept in step with the three type checkboxes.
     */
    List<String> typeCodes = new ArrayList<>();
    /**
     * Allowed ET_ETAT_FROM_WEB values, rebuilt from the radio buttons on each updateFilterCriteria
     * call.
     */
    List<String> etatsFromWeb = new ArrayList<>();
    /**
     * Allowed ET_ETAT_FROM_WEB_CHECKED values. "NO" and "ONCE" are always present.
     */
    List<String> etatsFromWebChecked = new ArrayList<>();

    /**
     * Runs on the UI thread and turns progress codes from SyncThread and refillSlowly into changes
     * in the log bar. Codes 12, 13 and 14 form the progress sequence that refillSlowly posts.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String jour;
            switch (msg.what) {

                case 5:
                    logLayout.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_reception));
                    refreshImage.setVisibility(View.GONE);
                    refreshProgress.setVisibility(View.VISIBLE);
                    break;

                case 12:
                    logLayout.setVisibility(View.VISIBLE);
                    updateProgress.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_update));
                    break;

                case 13:
                    // arg1 is the progress value. refillSlowly sends 10, 30, 50, 70 and 90.
                    updateProgress.setProgress(msg.arg1);
                    break;

                case 14:
                    // Skips the reload while paused, because the list is not shown then. The stamp
                    // comparison stays true, so a later code 14 or a returning result still
                    // triggers the reload.
                    if (resumed) {
                        if (hasNewerServiceData()) {
                            reloadEtapes(false);
                            refreshEtapes();
                        }
                    }
                    updateProgress.setVisibility(View.GONE);
                    GregorianCalendar calendar = new GregorianCalendar();
                    DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                    int jourInt = calendar.get(Calendar.DAY_OF_WEEK);
                    // getShortWeekdays is indexed by the Calendar day constants, which start at 1,
                    // so DAY_OF_WEEK can index it directly.
                    jour = dfs.getShortWeekdays()[jourInt];
                    // Calendar.MONTH is zero-based, hence the +1. For example, Friday 14 March at
                    // 09:05:07 passes ("Fri", 14, 3, 9, 5, 7) to the format string.
                    logEtatText.setText(getString(R.string.planning_progress_text_update_le,
                            jour,
                            calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND)));
                    break;

                case 4:
                    logLayout.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_demande));
                    break;

                case 2:
                    logLayout.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_connecte));
                    break;

                case 3:
                    logLayout.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_impossible));
                    break;

                case 1:
                    logLayout.setVisibility(View.VISIBLE);
                    logEtatText.setText(getString(R.string.planning_progress_text_connexion));
                    break;
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A fresh weak reference on each resume, so the SyncThread does not keep a destroyed
        // activity alive.
        selfRef = new WeakReference<>(this);

        resumed = true;

        // Drops cached models so configuration changes made while paused are read again.
        ModelManager.clearCache();

        // Lancement du check régulier du planning
        if (!updateThreadStarted) {
            updateThreadStarted = true;
            updateThread = new SyncThread(messageHandler, selfRef);
            updateThread.start();
        }
        // Called on every resume, unlike the thread start, which the flag guards.
        startUpdateService(getApplicationContext());
        // After onCreate firstLoad is false, so this runs only on resumes that follow onPause or
        // onDestroy with no activity result in between. It picks up changes that other screens
        // flagged with ETAPE_CHANGED.
        if (firstLoad) {
            firstLoad = false;
            checkEtapeChanged();
        }
    }

    private void startUpdateService(Context context) {
        TruckAccessService.start(context, 20);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When no newer service data is pending, the shown etapes are marked "YES" for
        // ET_ETAT_FROM_WEB_CHECKED. matchesFilter then hides any of them whose web state is SUPPR.
        if (!hasNewerServiceData()) {
            for (Etape etape : visibleEtapes) {
                etape.setEtatPlanningChecked("YES");
            }
        }

        if (menuPopup != null) {
            menuPopup.dismiss();
        }

        resumed = false;
        firstLoad = true;
        updateThreadStarted = false;
        // Exceptions are swallowed, which also covers updateThread still being null when onCreate
        // finished early and onResume never ran.
        try {
            updateThread.stopSync();
            updateThread.stop();
        } catch (Exception ignored) {
        }

    }

    /**
     * Runs a short progress animation on a worker thread and raises SLOW_REMPLIR for its length.
     * It posts 12 to show the bar, then 13 five times at 200 ms intervals (10, 30, 50, 70, 90),
     * then 14 to finish. In total this takes about one second.
     */
    private void refillSlowly() {
        PreferenceStore.putSetting(
                getApplicationContext(),
                PreferenceStore.STRING,
                "SLOW_REMPLIR",
                "YES");

        new Thread(new Runnable() {
            public void run() {
                try {
                    messageHandler.sendMessage(MessageFactory.obtainMessage(12, 0));
                    for (int i = 10; i < 100; i += 20) {
                        messageHandler.sendMessage(MessageFactory.obtainMessage(13, i));
                        Thread.sleep(200);
                    }
                    // If the sleep is interrupted, 14 is never posted, so the bar stays visible.
                    // SLOW_REMPLIR is still reset below.
                    messageHandler.sendMessage(MessageFactory.obtainMessage(14, 0));
                } catch (InterruptedException ignored) {
                }

                PreferenceStore.putSetting(
                        getApplicationContext(),
                        PreferenceStore.STRING,
                        "SLOW_REMPLIR",
                        "NO");
            }
        }).start();
    }

    /**
     * The toggle state decides whether to show the popup: the click has already flipped it, so an
     * unchecked toggle means the user closed it. The dismiss listener clears the toggle, so its
     * state always follows the popup's visibility.
     */
    private void showFilterPopup() {
        if (!filterButton.isChecked()) {
            return;
        }

        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(windowParams);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.setCanceledOnTouchOutside(true);

        final PopupWindow filterPopup = new PopupWindow(getApplicationContext());
        filterPopup.setAnimationStyle(R.style.popupAnimationRight);
        filterPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_menu_background_right));
        // filterPopupContent was detached from the layout in bindViews, because a view with a
        // parent cannot become a popup's content.
        filterPopup.setContentView(filterPopupContent);

        int yOffset = filterButton.getBottom() + 60;
        // getWidth() returns the WRAP_CONTENT value set just above, not a measured width, so this
        // offset depends only on the button's right edge.
        int xOffset = filterButton.getRight() - filterPopup.getWidth() - 20;

        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                filterButton.setChecked(false);
            }
        });

        filterButton.setChecked(true);
        filterPopup.showAtLocation(filterButton, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * Reads the platform status_bar_height dimension by name. getIdentifier returns 0 when the
     * name is not found, which leaves the result at 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same toggle pattern as showFilterPopup. The popup is stored in menuPopup so onDestroy can
     * dismiss it.
     */
    private void showMenuPopup() {
        if (!menuButton.isChecked()) {
            return;
        }

        menuPopup = new PopupWindow(this);
        menuPopup.setAnimationStyle(R.style.popupAnimationLeft);
        menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Matches the planning list height, so the menu covers the list from top to bottom.
        menuPopup.setHeight(planningView.getHeight());
        menuPopup.setFocusable(true);
        menuPopup.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.planningMenuBackground)));
        menuPopup.setContentView(menuPopupContent);

        // showAtLocation uses window coordinates, so the status bar height is added to place the
        // menu just below the button.
        int yOffset = menuButton.getHeight() + getStatusBarHeight();

        menuPopup.showAtLocation(menuButton, Gravity.TOP | Gravity.LEFT, 0, yOffset);
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                menuButton.setChecked(false);
            }
        });

        menuButton.setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three loads must have completed after authentication, and a missing preference
        // counts as done. If any flag is false, the activity closes before setting up any views.
        boolean scenario = PreferenceStore.getBooleanSetting(this, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", true);
        boolean indexes = PreferenceStore.getBooleanSetting(this, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", true);
        boolean messagesEnvoi = PreferenceStore.getBooleanSetting(this, "MODEL_LOADED_AFTER_AUTHENTIFICATION", true);

        if (!(scenario && indexes && messagesEnvoi)) {
            finish();
            return;
        }

        // Ne pas afficher le titre de l'activité - laisse plus de place
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* Chargement des maquettes de dialogues + vues */
        setContentView(R.layout.activity_planning);

        AppConfig appConfig = AppConfig.getInstance();

        validationModeConditions = appConfig.getObject("planning.massification.validationModeConditional", new JSONObject());

        // Keeps onResume from running checkEtapeChanged right after creation, since the etapes are
        // loaded here anyway.
        firstLoad = false;

        planningModel = ModelManager.loadModelConfig(getApplicationContext(),
                ModelManager.ModelType.fromKey("MODELE_PLANNING"));

        bindViews();

        Intent intent = getIntent();
        // A non-null list means the caller supplies the etapes. In that case etapeLoader stays
        // null and later reloads have no effect.
        ArrayList<Etape> etapes = intent.getParcelableArrayListExtra("etapes");
        onlineMode = intent.getBooleanExtra("modeEnLigne", false);
        subPlanning = intent.getBooleanExtra("isSubPlanning", false);
        voyageId = intent.getStringExtra("idVoyage");
        cannotExploitModeFirstOnly = intent.getBooleanExtra("cannotExploitModeFirstOnly", false);

        if (onlineMode) {
            subPlanning = true;
        }
        // An empty list supplied by the caller leaves the planning empty. Only a missing extra
        // triggers a database load.
        if (etapes != null) {
            if (etapes.size() != 0) {
                this.visibleEtapes.addAll(etapes);
            }
        } else {
            etapeLoader = LocalDbManager.getHelper();
            reloadEtapes(true);
        }

        planningView.setIsModeEnLigne(onlineMode);

        if (!onlineMode && SaisieStorage.hasSavedEntry(getApplicationContext())) {
            saisieButton.setVisibility(ViewGroup.VISIBLE);
        } else {
            saisieButton.setVisibility(ViewGroup.GONE);
        }

        if (subPlanning) {
            menuButton.setVisibility(ViewGroup.GONE);
        } else {
            activityBackButton.setVisibility(ViewGroup.GONE);
        }
        if (onlineMode) {
            filterButton.setVisibility(ViewGroup.GONE);
            ideaButton.setVisibility(ViewGroup.GONE);
        } else {
            planningButton.setVisibility(ViewGroup.GONE);
            if (appConfig.isFirstOnlySet()) {
                modeFirstOnly = appConfig.isFirstOnly();
            } else {
                if (planningModel.hasFirstOnly()) {
                    modeFirstOnly = planningModel.isFirstOnly();
                }
            }
        }

        // Each filter control takes the value passed by the parent planning, or keeps its layout
        // default when the extra is absent. This way a nested planning shows the same filters.
        allRadio.setChecked(intent.getBooleanExtra("radTous", allRadio.isChecked()));
        newRadio.setChecked(intent.getBooleanExtra("radNew", newRadio.isChecked()));
        updatedRadio.setChecked(intent.getBooleanExtra("radUpdated", updatedRadio.isChecked()));
        supprRadio.setChecked(intent.getBooleanExtra("radSuppr", supprRadio.isChecked()));
        chargeCheck.setChecked(intent.getBooleanExtra("fCharg", chargeCheck.isChecked()));
        livraisonCheck.setChecked(intent.getBooleanExtra("fLivr", livraisonCheck.isChecked()));
        pointLogCheck.setChecked(intent.getBooleanExtra("fPointLog", pointLogCheck.isChecked()));
        finishedCheck.setChecked(intent.getBooleanExtra("fEtatFin", finishedCheck.isChecked()));
        closedCheck.setChecked(intent.getBooleanExtra("fEtatCloture", closedCheck.isChecked()));
        affecteUserRadio.setChecked(intent.getBooleanExtra("radAffecteUser", affecteUserRadio.isChecked()));

        // Listeners are attached after the states are restored, so restoring does not trigger
        // filter clicks.
        bindListeners();

        // States 2, 0 and 1 are always accepted. updateFilterCriteria adds or removes 3 and 4 according to
        // the checkboxes.
        etatCodes.add(2);
        etatCodes.add(0);
        etatCodes.add(1);

        // updateFilterCriteria must run first, because refreshEtapes filters against the lists it builds.
        updateFilterCriteria();
        refreshEtapes();
        // Runs last and only shows a dialog, so a failure here does not block the planning.
        checkGooglePlayServices();
    }

    private void checkGooglePlayServices() {
        int googlePlayAvailable;

        GoogleApiAvailability gpsUtil = GoogleApiAvailability.getInstance();

        googlePlayAvailable = gpsUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayAvailable != ConnectionResult.SUCCESS) {
            // The resolution dialog is shown only for missing, outdated or disabled services.
            // Other errors that can be resolved are left alone, and errors that cannot be resolved
            // are only logged.
            if (gpsUtil.isUserResolvableError(googlePlayAvailable)) {

                if (googlePlayAvailable == ConnectionResult.SERVICE_MISSING ||
                        googlePlayAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                        googlePlayAvailable == ConnectionResult.SERVICE_DISABLED) {
                    Dialog dialog = gpsUtil.getErrorDialog(this, googlePlayAvailable, 1);
                    dialog.show();
                }
            } else {
                Log.e("GPS", "GooglePlayServicesUtil.isGooglePlayServicesAvailable : " + googlePlayAvailable);
            }
        }
    }

    /**
     * Looks up every widget. It also detaches the two popup contents from the root layout so they
     * can later be set as popup content views, and it registers the planningView callbacks.
     */
    private void bindViews() {
        affectationGroup = (RadioGroup) findViewById(R.id.radioGroupAffectation);
        helpButton = findViewById(R.id.bAide);
        allRadio = (RadioButton) findViewById(R.id.radTous);
        newRadio = (RadioButton) findViewById(R.id.radNew);
        updatedRadio = (RadioButton) findViewById(R.id.radUpdated);
        supprRadio = (RadioButton) findViewById(R.id.radSuppr);
        affecteUserRadio = (RadioButton) findViewById(R.id.radAffecteUser);
        affecteAutreRadio = (RadioButton) findViewById(R.id.radAffecteAutre);
        chargeCheck = (CheckBox) findViewById(R.id.chkCharg);
        livraisonCheck = (CheckBox) findViewById(R.id.chkLivr);
        pointLogCheck = (CheckBox) findViewById(R.id.chkPointLog);
        finishedCheck = (CheckBox) findViewById(R.id.chkFin);
        closedCheck = (CheckBox) findViewById(R.id.chkCloture);
        razPlanningText = (TextView) findViewById(R.id.razPlanning);
        majPlanningText = (TextView) findViewById(R.id.majPlanning);
        logEtatText = (TextView) findViewById(R.id.logEtat);
        refreshImage = (ImageView) findViewById(R.id.imgRefresh);
        refreshProgress = (ProgressBar) findViewById(R.id.imgRefreshBar);
        logLayout = (ViewGroup) findViewById(R.id.logAndProgressLayout);
        updateProgress = (ProgressBar) findViewById(R.id.progressMaj);
        saisieButton = findViewById(R.id.bSaisie);
        ideaButton = findViewById(R.id.bIdea);
        chatButton = findViewById(R.id.bChat);
        backButton2 = findViewById(R.id.backButton);
        activityBackButton = findViewById(R.id.activityBackButton);
        planningButton = (ImageButton) findViewById(R.id.bPlannification);
        planningView = (PlanningView) findViewById(R.id.planningView);
        filterButton = (ToggleButton) findViewById(R.id.popupButtonFiltre);
        menuButton = (ToggleButton) findViewById(R.id.popupButtonMenu);
        filterResetButton = (Button) findViewById(R.id.filtresReset);
        filterPopupContent = (ViewGroup) findViewById(R.id.popupFiltreContentView);
        menuPopupContent = (ViewGroup) findViewById(R.id.popupMenuContentView);

        LinearLayout rootFrame = (LinearLayout) findViewById(R.id.LinearLayout1);
        rootFrame.removeView(filterPopupContent);
        rootFrame.removeView(menuPopupContent);

        planningView.setOnEtapeClickedListener(new PlanningView.OnEtapeClickedListener() {

            @Override
            public void onEtapeClicked(int position, Etape etape) {
                Intent planningIntent;

                // An etape with isFlagged() opens a nested Planning limited to its voyage. Any
                // other etape opens DetailEtape. Both use request code 2, which onActivityResult
                // handles.
                if (etape.isFlagged()) {
                    planningIntent = new Intent(Planning.this, Planning.class);

                    planningIntent.putExtra("idVoyage", etape.resolve("ET_ID_VOYAGE"));
                    planningIntent.putExtra("isSubPlanning", true);

                    // In first-only mode, a row that planningView reports as not exploitable
                    // passes that restriction on to the child planning.
                    if (modeFirstOnly && !planningView.canExploit(position)) {
                        planningIntent.putExtra("cannotExploitModeFirstOnly", true);
                    }

                    // Put back these options until the user leaves this planning hierarchy
                    planningIntent.putExtra("radTous", allRadio.isChecked());
                    planningIntent.putExtra("radNew", newRadio.isChecked());
                    planningIntent.putExtra("radUpdated", updatedRadio.isChecked());
                    planningIntent.putExtra("radSuppr", supprRadio.isChecked());
                    planningIntent.putExtra("fCharg", chargeCheck.isChecked());
                    planningIntent.putExtra("fLivr", livraisonCheck.isChecked());
                    planningIntent.putExtra("fPointLog", pointLogCheck.isChecked());
                    planningIntent.putExtra("fEtatFin", finishedCheck.isChecked());
                    planningIntent.putExtra("fEtatCloture", closedCheck.isChecked());
                    planningIntent.putExtra("radAffecteUser", affecteUserRadio.isChecked());

                } else {
                    planningIntent = new Intent(Planning.this, DetailEtape.class);
                    planningIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ETAPE", etape);

                    planningIntent.putExtra("bundle", bundle);
                    planningIntent.putExtra("modeEnLigne", onlineMode);

                    if (etape.hasSubEtapes()) {
                        try {

                            // Without a "mode" key, an etape with sub-etapes opens with no
                            // modePlanning or first-only extras from this branch. Only the check
                            // at the end can still add the restriction.
                            if (validationModeConditions.has("mode")) {

                                String validationMode = validationModeConditions.getString("mode");
                                JSONObject conditions = new JSONObject();
                                boolean conditionalValidationEnabled = false;
                                // In "condition" mode the per-etape filter decides. The etape is
                                // validated one by one only when the evaluator returns true for
                                // valid_mode_one_by_one. A missing key or a false value keeps
                                // grouped validation.
                                boolean modeConditional = validationMode.equals("condition");


                                if (modeConditional) {

                                    if (validationModeConditions.has("conditions")) {
                                        conditions = validationModeConditions.getJSONObject("conditions");
                                    }

                                    FilterEvaluator filterEvaluator = new FilterEvaluator();
                                    Map<String, Boolean> results = filterEvaluator.evaluateFilters(conditions, etape);

                                    if (results.containsKey("valid_mode_one_by_one")) {
                                        if (results.get("valid_mode_one_by_one")) {
                                            // This action is validated one by one for each etape.
                                            conditionalValidationEnabled = true;
                                        }
                                    }
                                }

                                // In "one_by_one" mode, or when the condition matched, DetailEtape
                                // is opened in planning mode and keeps the first-only restriction
                                // for this row.
                                if (validationMode.equals("one_by_one") || conditionalValidationEnabled) {

                                    if (modeFirstOnly && !planningView.canExploit(position)) {
                                        planningIntent.putExtra("cannotExploitModeFirstOnly", true);
                                    }

                                    planningIntent.putExtra("modePlanning", true);
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (modeFirstOnly && !planningView.canExploit(position)) {
                            planningIntent.putExtra("cannotExploitModeFirstOnly", true);
                        }
                    }
                }

                // A planning that was itself opened as non-exploitable passes the restriction to
                // every child, whatever the row's own state.
                if (modeFirstOnly && cannotExploitModeFirstOnly) {
                    planningIntent.putExtra("cannotExploitModeFirstOnly", true);
                }

                // Request code 2 is handled in onActivityResult, which merges the returned etape
                // into the lists.
                startActivityForResult(planningIntent, 2);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }

        });

        planningView.setOnPlanningOperationListener(new PlanningView.OnPlanningOperationListener() {

            @Override
            public void onEtapeDialogRequested(Etape etape) {
                showPlanningDialog(etape);
            }

            @Override
            public void onEtapeAttachRequested(Etape etape) {
                attachEtape(etape);
            }

            @Override
            public void onOperationSelected(String code) {
                // Starts the scenario for the chosen operation code on the current selection, as
                // returned by planningView.
                launchScenario(code, null, planningView.getSelectedEtapes());
            }

            @Override
            public void onEtapeDetailRequested(Etape etape, boolean finBloquante) {
                openDetailEtape(etape, validationModeConditions, finBloquante);
            }
        });
    }

    /**
     * Every filter control shares one listener that rebuilds the criteria and refreshes the list.
     * The reset button uses the same listener after it resets the controls.
     */
    private void bindListeners() {
        allRadio.setOnClickListener(filterClickListener);
        newRadio.setOnClickListener(filterClickListener);
        updatedRadio.setOnClickListener(filterClickListener);
        supprRadio.setOnClickListener(filterClickListener);
        affecteUserRadio.setOnClickListener(filterClickListener);
        affecteAutreRadio.setOnClickListener(filterClickListener);
        chargeCheck.setOnClickListener(filterClickListener);
        livraisonCheck.setOnClickListener(filterClickListener);
        pointLogCheck.setOnClickListener(filterClickListener);
        closedCheck.setOnClickListener(filterClickListener);
        finishedCheck.setOnClickListener(filterClickListener);
        filterResetButton.setOnClickListener(filterClickListener);

        saisieButton.setOnClickListener(saisieClickListener);
        ideaButton.setOnClickListener(ideaClickListener);
        chatButton.setOnClickListener(chatClickListener);
        planningButton.setOnClickListener(recoverClickListener);
        menuButton.setOnClickListener(popupClickListener);
        filterButton.setOnClickListener(popupClickListener);
        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HelpOpener.openHelpPdf(Planning.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resets the same flags as onDestroy. The next onResume then starts a new SyncThread and
        // runs checkEtapeChanged.
        resumed = false;
        firstLoad = true;
        updateThreadStarted = false;
        try {
            updateThread.stopSync();
            updateThread.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the service has written a positive stamp that is greater than the planning's
     * stamp. An empty preference counts as 0, and a value that fails to parse gives false. For
     * example, planning "5" and service "7" give true. After reloadEtapes copies "7", they give
     * false.
     */
    public boolean hasNewerServiceData() {
        boolean result;
        try {
            String lastMaj = PreferenceStore.getSetting(getApplicationContext(),
                    PreferenceStore.INT,
                    "LAST_PLANNING_MAJ");

            String lastServiceMaj = PreferenceStore.getSetting(getApplicationContext(),
                    PreferenceStore.INT,
                    "LAST_SERVICE_MAJ");

            int lastMajInt = !"".equals(lastMaj) ? Integer.parseInt(lastMaj) : 0;
            int lastServiceMajInt = !"".equals(lastServiceMaj) ? Integer.parseInt(lastServiceMaj) : 0;

            result = lastServiceMajInt > 0 && lastMajInt < lastServiceMajInt;
        } catch (Exception ignored) {
            result = false;
        }

        return result;
    }

    /**
     * ETAPE_CHANGED is set elsewhere and cleared by reloadEtapes, so the reload happens only once
     * per change.
     */
    private void checkEtapeChanged() {
        boolean etapeChanged = PreferenceStore.getBooleanSetting(getApplicationContext(), "ETAPE_CHANGED", false);
        if (etapeChanged) {
            reloadEtapes(false);
            planningView.clearSelection();
            refreshEtapes();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, and so is the firstLoad reset. A cancelled
        // child therefore lets the next onResume run checkEtapeChanged.
        if (resultCode == RESULT_OK) {
            firstLoad = false;
            for (Etape etape : visibleEtapes) {
                etape.removeOrphanPhotos();
            }

            switch (requestCode) {
                // Request code 8 comes from the saisie screen. Its result needs a full reload from
                // the database.
                case 8:
                    reloadEtapes(false);
                    refreshEtapes();
                    break;

                case 2: // back from detailed etape
                case 20000:
                    if (data != null) {
                        Etape etape = data.getParcelableExtra("ETAPE");
                        if (etape != null) {
                            Etape result = etape;
                            // A returned grouped etape is reshaped around its unfinished
                            // sub-etapes (state below 4), but only if at least one sub-etape is
                            // finished. For example, with states [4, 2, 1] the one with state 2
                            // becomes the parent, with a copy of itself and the one with state 1
                            // as sub-etapes. If only one stays unfinished, it replaces the group.
                            // If none or all are finished, the etape stays as returned.
                            if (etape.hasSubEtapes()) {
                                int completedTasks = 0;
                                List<Etape> subEtapes = new ArrayList<>();
                                for (Etape subEtape : etape.getSubEtapes()) {
                                    if (subEtape.getState() < 4) {
                                        subEtapes.add(subEtape);
                                    } else {
                                        ++completedTasks;
                                    }
                                }

                                if (completedTasks > 0) {
                                    if (subEtapes.size() == 1) {
                                        result = subEtapes.get(0);

                                    } else if (subEtapes.size() > 1) {
                                        result = subEtapes.get(0);
                                        result.addSubEtape(result.copy());
                                        subEtapes.remove(0);
                                        for (Etape e : subEtapes) {
                                            result.addSubEtape(e);
                                        }
                                    }
                                }
                            }


                            // The position is found with the etape as returned, not the reshaped
                            // result, and the lists are searched in the order visible, all,
                            // hidden.
                            int etapeIndex = Etape.indexOfEtape(visibleEtapes, etape);
                            if ((etapeIndex >= 0) && (etapeIndex < visibleEtapes.size())) {
                                visibleEtapes.set(etapeIndex, result);
                            } else {
                                etapeIndex = Etape.indexOfEtape(allEtapes, etape);
                                if ((etapeIndex >= 0) && (etapeIndex < allEtapes.size())) {
                                    allEtapes.set(etapeIndex, result);
                                } else {
                                    etapeIndex = Etape.indexOfEtape(hiddenEtapes, etape);
                                    if ((etapeIndex >= 0) && (etapeIndex < hiddenEtapes.size())) {
                                        hiddenEtapes.set(etapeIndex, result);
                                    }
                                }
                            }
                        }

                        // The slow refill animation runs while the reload picks up newer service
                        // data. refreshEtapes below then repartitions either the merged lists or
                        // the reloaded data.
                        if (hasNewerServiceData()) {
                            refillSlowly();
                            reloadEtapes(false);
                        }

                        if (data.hasExtra("refreshPlanning")) {
                            reloadEtapes(false);
                        }
                        refreshEtapes();

                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return true;
    }

    /**
     * Rebuilds the filter lists from the widgets and must run before refreshEtapes. The web-state
     * lists are cleared and rebuilt each time. typeCodes and etatCodes are changed in place, with
     * contains checks, so repeated calls never add duplicates.
     */
    public void updateFilterCriteria() {

        etatsFromWeb.clear();
        etatsFromWebChecked.clear();

        etatsFromWebChecked.add("NO");
        etatsFromWebChecked.add("ONCE");

        // "All" accepts every web state, plus etapes already checked "YES". Only the suppressed
        // radio adds "TWICE", and matchesFilter still rejects SUPPR combined with YES.
        if (allRadio.isChecked()) {
            etatsFromWeb.add("NEW");
            etatsFromWeb.add("MOD");
            etatsFromWeb.add("SUPPR");
            etatsFromWebChecked.add("YES");
        }

        if (newRadio.isChecked()) {
            etatsFromWeb.add("NEW");
            etatsFromWebChecked.add("YES");
        }

        if (updatedRadio.isChecked()) {
            etatsFromWeb.add("MOD");
            etatsFromWebChecked.add("YES");
        }

        if (supprRadio.isChecked()) {
            etatsFromWeb.add("SUPPR");
            etatsFromWebChecked.add("TWICE");
        }

        if (chargeCheck.isChecked()) {
            if (!typeCodes.contains("C")) {
                typeCodes.add("C");
            }
        } else {
            typeCodes.remove("C");
        }

        if (livraisonCheck.isChecked()) {
            if (!typeCodes.contains("L")) {
                typeCodes.add("L");
            }
        } else {
            typeCodes.remove("L");
        }

        if (pointLogCheck.isChecked()) {
            if (!typeCodes.contains("P")) {
                typeCodes.add("P");
            }

        } else {
            typeCodes.remove("P");
        }

        if (finishedCheck.isChecked()) {
            if (!etatCodes.contains(3)) {
                etatCodes.add(3);
            }
        } else {
            etatCodes.remove(Integer.valueOf(3));
        }

        // A reload happens only when state 4 enters or leaves etatCodes. Closed etapes are read
        // from the database only when the checkbox is ticked, so other clicks avoid the database.
        if (closedCheck.isChecked()) {
            if (!etatCodes.contains(4)) {
                planningView.clearSelection();
                // Passes true explicitly, since reloadEtapes(false) would read the checkbox and
                // give the same value. Selection is cleared first because the selected etapes are
                // about to be replaced.
                reloadEtapes(false, true);
                etatCodes.add(4);
            }
        } else {
            if (etatCodes.contains(4)) {
                planningView.clearSelection();
                reloadEtapes(false);
                etatCodes.remove(Integer.valueOf(4));
            }
        }

        String userType = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_TYPE");
        // Only "AFFRETE" users see the assignment radios, and for them the radio decides between
        // their own etapes and other drivers' etapes. Every other user type always filters to
        // their own etapes.
        if ("AFFRETE".equals(userType)) {
            affectationGroup.setVisibility(View.VISIBLE);
            userFilterEnabled = affecteUserRadio.isChecked();
        } else {
            affectationGroup.setVisibility(View.GONE);
            userFilterEnabled = true;
        }
    }

    /**
     * An etape passes only when its type, state, web state and checked value are all allowed and
     * it is assigned to this user. Deleted etapes already checked "YES" are always excluded. For
     * example, ET_ETAT_FROM_WEB "SUPPR" with checked "TWICE" passes when the suppressed radio is
     * on, but the same etape with "YES" never passes.
     */
    private boolean matchesFilter(Etape currentEtape, String userCorresp) {
        return typeCodes.contains(currentEtape.resolve("ET_TYPE"))
                && etatCodes.contains(currentEtape.getState())
                && etatsFromWeb.contains(currentEtape.resolve("ET_ETAT_FROM_WEB"))
                && etatsFromWebChecked.contains(currentEtape.resolve("ET_ETAT_FROM_WEB_CHECKED"))
                && (!currentEtape.resolve("ET_ETAT_FROM_WEB_CHECKED").equals("YES")
                || !currentEtape.resolve("ET_ETAT_FROM_WEB").equals("SUPPR"))
                && (userCorresp.equals(currentEtape.resolve("ET_CHAUFFEUR")));
    }

    /**
     * Merges hidden and visible etapes and then splits them again. Any list the database loaded
     * into visibleEtapes, and any etape hidden earlier, is judged against the current criteria.
     * The result is sorted and given to planningView.
     */
    public void refreshEtapes() {
        String userCorresp = PreferenceStore.getSetting(this, PreferenceStore.STRING, "USER_CORRESP");
        boolean currentEtapeMatchesFilter;

        allEtapes.clear();
        allEtapes.addAll(hiddenEtapes);
        allEtapes.addAll(visibleEtapes);

        visibleEtapes.clear();
        hiddenEtapes.clear();

        for (int i = 0; i < allEtapes.size(); i++) {
            Etape currentEtape = allEtapes.get(i);

            currentEtapeMatchesFilter = true;
            // Other-driver mode shows only other drivers' etapes. Type, state and web-state
            // filters do not apply.
            if (!userFilterEnabled) {
                // seules les actions des autres chauffeurs sont affichées
                if (!userCorresp.equals(currentEtape.resolve("ET_CHAUFFEUR"))) {
                    visibleEtapes.add(currentEtape);
                } else {
                    hiddenEtapes.add(currentEtape);
                }
            } else {
                // c'est un sous-planning : on n'effectue pas de filtrage
                if (onlineMode) {
                    visibleEtapes.add(currentEtape);
                } else {
                    // A flagged group is shown when at least one of its sub-etapes passes the
                    // filter. The group's own fields are not tested.
                    if (currentEtape.isFlagged() && currentEtape.hasSubEtapes()) {
                        currentEtapeMatchesFilter = false;
                        for (Etape etape : currentEtape.getSubEtapes()) {
                            if (matchesFilter(etape, userCorresp)) {
                                currentEtapeMatchesFilter = true;
                                break;

                            }
                        }
                    } else {
                        currentEtapeMatchesFilter = matchesFilter(currentEtape, userCorresp);
                    }
                    if (currentEtapeMatchesFilter) {
                        visibleEtapes.add(currentEtape);
                    } else {
                        hiddenEtapes.add(currentEtape);
                    }
                }

            }
        }

        setTitle("TruckAccess - " + visibleEtapes.size() + " mission(s)");

        Collections.sort(visibleEtapes);
        // allEtapes is sorted only in first-only mode, presumably because that mode depends on the
        // order of all etapes, not only the visible ones.
        if (modeFirstOnly) {
            Collections.sort(allEtapes);
        }

        planningView.setModeFirstOnly(modeFirstOnly);
        // The cannot-exploit mode is only ever switched on here, and never off.
        if (cannotExploitModeFirstOnly) {
            planningView.setModeCannotExploit(true);
        }

        planningView.setEtapes(visibleEtapes);

        NotificationHelper.cancelNotification(1);
        NotificationHelper.cancelNotification(3);
    }

    /**
     * Whether closed etapes are loaded follows the closed checkbox.
     */
    private void reloadEtapes(boolean fromcache) {
        reloadEtapes(fromcache, closedCheck.isChecked());
    }

    /**
     * Clears all three lists and loads from the database into visibleEtapes only. Callers must run
     * refreshEtapes afterwards to partition the etapes. It does nothing when the etapes came from
     * the intent.
     */
    private void reloadEtapes(boolean fromcache, boolean allEtapes) {
        if (etapeLoader == null) {
            return;
        }
        visibleEtapes.clear();
        this.allEtapes.clear();
        this.hiddenEtapes.clear();

        try {
            String lastServiceMaj = PreferenceStore.getSetting(getApplicationContext(),
                    PreferenceStore.INT,
                    "LAST_SERVICE_MAJ");

            // Copying the service stamp into the planning stamp marks the data as current, so
            // hasNewerServiceData returns false until the service writes a newer stamp.
            int lastServiceMajInt = !"".equals(lastServiceMaj) ? Integer.parseInt(lastServiceMaj) : 0;
            PreferenceStore.putSetting(getApplicationContext(),
                    PreferenceStore.INT,
                    "LAST_PLANNING_MAJ",
                    String.valueOf(lastServiceMajInt)
            );
        } catch (Exception ignored) {
        }

        // Cleared so checkEtapeChanged does not reload the data a second time.
        PreferenceStore.putSetting(getApplicationContext(),
                PreferenceStore.BOOLEAN,
                "ETAPE_CHANGED",
                String.valueOf(false));

        visibleEtapes.addAll(etapeLoader.loadEtapes(fromcache, allEtapes, null, voyageId));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The toggle is checked before the call because showFilterPopup returns early when it is
        // unchecked.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (!this.filterButton.isChecked())) {
            this.filterButton.setChecked(true);
            showFilterPopup();
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    /**
     * Starts a new top-level Planning with no extras, so it loads from the database, then closes
     * this one. RecoverMissionsTask calls it from its background thread.
     */
    private void restartActivity() {
        Intent intent = new Intent(getBaseContext(), Planning.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void goBack() {
        // The first back press only clears the selection. The screen closes on a back press with
        // nothing selected.
        if (planningView.hasSelection()) {
            planningView.clearSelection();
        } else {
            super.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        if (planningView.hasSelection()) {
            planningView.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEtapeChanged() {
        planningView.clearSelection();
        reloadEtapes(false);
        refreshEtapes();
    }

    @Override
    public Etape getCurrentEtape() {
        // Callers that ask for the current etape get whatever planningView returns as the
        // selection.
        return planningView.getSelectedEtapes();
    }

    private final View.OnClickListener saisieClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 8 makes onActivityResult reload from the database once the entry screen
            // returns.
            if (v == saisieButton) {
                Intent saisieIntent = new Intent(getApplicationContext(), SaisieEtapeActivity.class);
                startActivityForResult(saisieIntent, 8);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        }
    };

    private final View.OnClickListener ideaClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == ideaButton) {
                Intent ideaIntent = new Intent(getApplicationContext(), BoiteAIdeeActivity.class);
                startActivity(ideaIntent);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        }
    };

    private final View.OnClickListener chatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == chatButton) {
                Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                startActivity(chatIntent);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        }
    };

    private final View.OnClickListener recoverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The order reference comes from the first visible etape. With an empty list
                    // nothing is recovered.
                    if (visibleEtapes.isEmpty()) {
                        return;
                    }
                    String refCommande = visibleEtapes.get(0).resolve("ET_REF_COMMANDE");
                    new RecoverMissionsTask().execute(refCommande);
                }
            };

            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            DialogHelper.showConfirmDialogWithLabels(

                    getString(R.string.planning_recuperer_missions_dialog_title),
                    getString(R.string.planning_recuperer_missions_dialog_body),
                    Planning.this,
                    yesListener,
                    getString(R.string.oui),
                    noListener,
                    getString(R.string.annuler)
            );
        }
    };

    private final View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reset restores the defaults: all web states, own assignments, finished etapes shown,
            // closed hidden, loading and delivery types. The following updateFilterCriteria
            // reloads if closed etapes had been included.
            if (v == filterResetButton) {
                allRadio.setChecked(true);
                affecteUserRadio.setChecked(true);
                finishedCheck.setChecked(true);
                closedCheck.setChecked(false);
                chargeCheck.setChecked(true);
                livraisonCheck.setChecked(true);
            }

            updateFilterCriteria();
            refreshEtapes();
        }
    };

    private final View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The click has already flipped the toggle, so each show method decides from the new
            // state whether to open.
            if (v == filterButton) {
                showFilterPopup();

            } else if (v == menuButton) {
                showMenuPopup();
            }
        }
    };

    /**
     * Fetches the planning for one order reference, synchronizes the local data and restarts the
     * activity to show the result. All of it runs in doInBackground, and nothing is posted to
     * onPostExecute.
     */
    class RecoverMissionsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            String[] orderRefArray = new String[1];
            orderRefArray[0] = params[0];

            WebServiceClient.fetchPlanningJson(orderRefArray[0]);

            // Synchronization runs after the fetch, so the restarted planning reads the recovered
            // missions from the database.
            DataSync.synchronize();
            restartActivity();
            return null;
        }
    }
}
