/*
 * Builds the home-screen widget's RemoteViews from the local database and stored preferences and
 * keeps a periodic sync scheduled. buildViews sets labels and launch intents for each button. It
 * reads the next step and the app state from LocalDbManager only once the scenario, config and
 * model flags show a complete load, then switches between a connected layout and a logged-out
 * layout. onEnabled and onUpdate both call scheduleUpdate, and onUpdate pushes a freshly built
 * view to every widget id.
 */
package calnevio.truckaccess.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.Accueil;
import calnevio.truckaccess.activities.ChatActivity;
import calnevio.truckaccess.activities.DetailEtape;
import calnevio.truckaccess.activities.FlashageAgentDeQuai;
import calnevio.truckaccess.activities.Planning;
import calnevio.truckaccess.activities.SaisieEtapeActivity;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.SaisieStorage;

public class TruckAccessWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Placing the first widget schedules the same sync as every update.
        scheduleUpdate(context);
    }

    /**
     * Besides building the views, this may schedule a sync when the post-login load flags are not
     * all true.
     */
    public static RemoteViews buildViews(Context c) {
        RemoteViews v = new RemoteViews( c.getPackageName(), R.layout.truckaccess_widget);

        AppConfig appcfg = AppConfig.getInstance();

        // The locale is applied before string resources are read, so the labels follow the
        // configured language.
        appcfg.applyLocale(c);
        v.setTextViewText(R.id.chatButtonText, c.getString(R.string.widget_chat));
        v.setTextViewText(R.id.currentEtapeButtonText, c.getString(R.string.widget_acces_direct));
        v.setTextViewText(R.id.saisieMissionButtonText, c.getString(R.string.widget_saisir));
        v.setTextViewText(R.id.planningButtonText, c.getString(R.string.widget_planning));
        v.setTextViewText(R.id.flashageAgentDeQuaiButtonText, c.getString(R.string.widget_flashage_agent_de_quai));

        Intent chatIntent = new Intent(c, ChatActivity.class);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a new one.
        PendingIntent chatPendingIntent = PendingIntent.getActivity(c, 0x00000c, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.chatButton, chatPendingIntent);

        Intent planningIntent = new Intent(c, Planning.class);
        // Planning opens in a cleared new task, unlike the other buttons, which only clear the
        // activities above an existing instance.
        planningIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent planningPendingIntent = PendingIntent.getActivity(c, 0x000018, planningIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.planningButton, planningPendingIntent);

        Intent etapeIntent = new Intent(c, DetailEtape.class);
        // GET_NEXT is the only extra any widget button sends.
        etapeIntent.putExtra("GET_NEXT", true);
        etapeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent currentEtapePendingIntent = PendingIntent.getActivity(c, 0x000024, etapeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.currentEtapeButton, currentEtapePendingIntent);

        Intent saisieEtapeIntent = new Intent(c, SaisieEtapeActivity.class);
        saisieEtapeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent saisieEtapePendingIntent = PendingIntent.getActivity(c, 0x000030, saisieEtapeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.saisieMissionButton, saisieEtapePendingIntent);

        Intent getAQuaiIntent = new Intent(c, FlashageAgentDeQuai.class);
        getAQuaiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingFlashageAgentQuai = PendingIntent.getActivity(c, 0x00003C, getAQuaiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.flashageAgentDeQuaiButton, pendingFlashageAgentQuai);

        // These stay 0 and null when there is no database or the load is incomplete, which selects
        // the logged-out layout below.
        int modeCdts = 0;
        Etape devEtape = null;
        // La base est prete et remplie
        LocalDbManager db = LocalDbManager.getHelper();
        if (db != null) {
            // Est-ce qu'on a tout chargé ?
            boolean bScenarioLoadedCorrectly = PreferenceStore.getBooleanSetting(c, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", true);
            boolean bConfigLoadedCorrectly = PreferenceStore.getBooleanSetting(c, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", true);
            boolean bModelLoadedCorrectly = PreferenceStore.getBooleanSetting(c, "MODEL_LOADED_AFTER_AUTHENTIFICATION", true);

            if (!bScenarioLoadedCorrectly || !bConfigLoadedCorrectly || !bModelLoadedCorrectly) {
                // Tout n'est pas charge : on lance une synchro.
                TruckAccessService.scheduleSync(c, Integer.valueOf(30));
            } else {
                devEtape = db.loadNextEtape(false);
                // Only an app state of 1 shows the connected layout; every other value shows the
                // logged-out one.
                modeCdts = db.getAppState();
            }
        }

        AppConfig.getInstance().applyLocale(c);
        v.setTextViewText(R.id.chatButtonText, c.getString(R.string.widget_chat));
        v.setTextViewText(R.id.currentEtapeButtonText, c.getString(R.string.widget_acces_direct));
        v.setTextViewText(R.id.saisieMissionButtonText, c.getString(R.string.widget_saisir));
        v.setTextViewText(R.id.planningButtonText, c.getString(R.string.widget_planning));

        if (modeCdts == 1) {
            if (devEtape != null) {
                // Each line is built from values resolved by key on the step, e.g. the date and
                // the start time joined by a space.
                v.setTextViewText(R.id.currentEtapeButtonEtapeLib, devEtape.resolve("ET_LIB"));
                v.setTextViewText(R.id.currentEtapeButtonEtapeDate, devEtape.resolve("ET_FORM_DATE_LE_JJ_MM") + " " + devEtape.resolve("ET_FORM_HEURE_DEB_A_HH_MM"));
                v.setTextViewText(R.id.currentEtapeButtonEtapeVille, devEtape.resolve("ET_VILLE") + " " + devEtape.resolve("ET_FORM_CP_99"));
                v.setImageViewResource(R.id.currentEtapeButtonImage, devEtape.getIconRes("ET_ICON_CHARG_LIVR"));
                v.setViewVisibility(R.id.currentEtapeButtonImage, View.VISIBLE);
                v.setViewVisibility(R.id.currentEtapeButtonEtapeDate, View.VISIBLE);
                v.setViewVisibility(R.id.currentEtapeButtonEtapeVille, View.VISIBLE);
            } else {
                // With no next step only the label stays, showing the no-mission text.
                v.setTextViewText(R.id.currentEtapeButtonEtapeLib, c.getString(R.string.widget_aucune_mission));
                v.setViewVisibility(R.id.currentEtapeButtonImage, View.GONE);
                v.setViewVisibility(R.id.currentEtapeButtonEtapeDate, View.GONE);
                v.setViewVisibility(R.id.currentEtapeButtonEtapeVille, View.GONE);
            }
            v.setViewVisibility(R.id.currentEtapeButtonText, View.VISIBLE);
            v.setViewVisibility(R.id.chatButton, View.VISIBLE);
            v.setViewVisibility(R.id.planningButton, View.VISIBLE);
        } else {
            // Logged out, the main button opens Accueil instead of the step detail and every other
            // button is hidden.
            v.setTextViewText(R.id.currentEtapeButtonEtapeLib, c.getString(R.string.widget_non_connecte));
            v.setImageViewResource(R.id.currentEtapeButtonImage, R.drawable.chauffeur_logout);
            Intent accueilIntent = new Intent(c, Accueil.class);
            accueilIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This reuses the request code of the flashage button; the differing target activity
            // keeps them as separate PendingIntents.
            PendingIntent pendingDetailEtapes = PendingIntent.getActivity(c, 0x00003C, accueilIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            v.setOnClickPendingIntent(R.id.currentEtapeButton, pendingDetailEtapes);
            v.setViewVisibility(R.id.currentEtapeButtonImage, View.VISIBLE);
            v.setViewVisibility(R.id.chatButton, View.GONE);
            v.setViewVisibility(R.id.currentEtapeButtonText, View.GONE);
            v.setViewVisibility(R.id.currentEtapeButtonEtapeDate, View.GONE);
            v.setViewVisibility(R.id.currentEtapeButtonEtapeVille, View.GONE);
            v.setViewVisibility(R.id.saisieMissionButton, View.GONE);
            v.setViewVisibility(R.id.planningButton, View.GONE);
            v.setViewVisibility(R.id.flashageAgentDeQuaiButton, View.GONE);
        }

        // Planning and chat icons switch to their variants when IS_MAJ_PLANNING or IS_MAJ_MESSAGES
        // is exactly "YES"; any other or missing value shows the plain icon.
        if ("YES".equals(PreferenceStore.getSetting(c, PreferenceStore.STRING, "IS_MAJ_PLANNING"))) {
            v.setImageViewResource(R.id.planningButtonImage, R.drawable.widget_planning_new);
        } else {
            v.setImageViewResource(R.id.planningButtonImage, R.drawable.widget_planning);
        }
        if ("YES".equals(PreferenceStore.getSetting(c, PreferenceStore.STRING, "IS_MAJ_MESSAGES"))) {
            v.setImageViewResource(R.id.chatButtonImage, R.drawable.widget_35_chat_new);
        } else {
            v.setImageViewResource(R.id.chatButtonImage, R.drawable.widget_35_chat);
        }

        // These checks run after the mode branch, so the saisie and flashage buttons follow the
        // saved entry and menu.flashageAgentDeQuai even in the logged-out layout.
        if (SaisieStorage.hasSavedEntry(c)) {
            v.setViewVisibility(R.id.saisieMissionButton, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.saisieMissionButton, View.GONE);
        }

        if (appcfg.getBooleanOrDefault("menu.flashageAgentDeQuai", false)) {
            v.setViewVisibility(R.id.flashageAgentDeQuaiButton, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.flashageAgentDeQuaiButton, View.GONE);
        }

        return v;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            // The sync is scheduled before the views are built, on every update.
            scheduleUpdate(context);

            // Every widget id gets its own freshly built views, so the database and preferences
            // are read once per id.
            for (int i = 0; i < appWidgetIds.length; ++i) {
                int widgetId = appWidgetIds[i];
                RemoteViews rv = buildViews(context);
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
    }

    private void scheduleUpdate( Context c)        {
        try {
            // Any exception while scheduling is only printed, so a failed schedule never stops the
            // widget update.
            TruckAccessService.scheduleSync(c, Integer.valueOf(20));
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

}
