/*
 * Application object that keeps a static reference to itself so code without a Context can reach
 * the application context, and requests a sync at startup. resetApp wipes logos, configuration,
 * preferences, cached models and common data, stored documents and the local database. It can then
 * relaunch the app's launcher activity.
 */
package calnevio.truckaccess;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.update.AppVersion;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.CommonDataLoader;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.LogoManager;

/**
 *	TruckAccess Mobile Android application.
 */
public class TruckAccessMobileApplication extends Application {

	private static TruckAccessMobileApplication instance;
	/**
	 * @return the instance
	 */
	public static Context getAppContext() {
	    return  instance ;
	}

	public TruckAccessMobileApplication() {
		// Set when the system constructs the application, so getAppContext returns null only
		// before then.
		instance=this;
	}

	@Override
	public void onCreate() {
			super.onCreate();
			TruckAccessService.requestSync(this);
	}

	/**
	 *	Toutes les préférences sont réinitialisées et les tables sont vidées de tous leurs enregistrements.
	 *
	 */
	public static void resetApp(){
		resetApp(false);
	}

	public static void resetApp(boolean goToHome){
		Context context = TruckAccessMobileApplication.getAppContext();
		int delay=1000;
		TruckAccessService.scheduleSync(context,delay+2);
		LogoManager.clearLogos();
		AppConfig.getInstance().reset();
		PreferenceStore.clearSettings();
		// Written after clearSettings so the current version code and app state 0 remain after the
		// reset.
		PreferenceStore.putSetting(context,PreferenceStore.STRING, "LAST_MAJ_INFOS", String.valueOf(AppVersion.getVersionCode(context)));
		PreferenceStore.putSetting(context,PreferenceStore.STRING, "APP_STATE", String.valueOf(0));
		ModelManager.clearModels();
		CommonDataLoader.clearCommonData();
		LogoManager.clearLogos();
		AppConfig.getInstance().reset();
		
		Document2.deleteAll();
	    LocalDbManager manager=LocalDbManager.getHelper();
	    manager.reinitBase();
	    manager.purgeOldPhotos();
	    
	    
		// On redémarre l'app
		if (goToHome){
			// Stored before relaunching so the restarted app can read it.
			PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "GO_TO_HOME", "true");
			Intent launchIntent= context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// A null launch intent skips the restart; NEW_TASK is needed to start an activity from
			// a non-activity context, and CLEAR_TASK with it removes the task's existing
			// activities.
			if (launchIntent != null) {
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}	
		}
				
	}
}
