/*
 * Checks a client and user login against the web service on an AsyncTask worker thread and, when
 * the server accepts it, wipes and rebuilds the app's local state around that account.
 * authenticate stores the four credentials and passes them to execute. doInBackground hands them
 * to doAuthentication, and the resulting AuthStatus reaches onAuthenticationResult on the UI
 * thread through onPostExecute. An AsyncTask instance can be executed only once, so each attempt
 * needs a new AuthTask, and setListener must be called before execute for the result to be
 * delivered.
 */
package calnevio.truckaccess.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.update.AppVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.SortedMap;

/**
 * The task takes the four credential strings in order clientId, clientPassword, userId,
 * userPassword and returns an AuthStatus; the String progress type is not published anywhere in
 * this class.
 */
public class AuthTask extends AsyncTask<String, String, AuthTask.AuthStatus> {
	
	
	/**
	 * Set only by authenticate; doAuthentication uses it for every settings write after the reset,
	 * for the phone-state permission check and for scheduling the sync.
	 */
	private Context context;
	
	private String clientId;
	private String clientPassword;
	private String userId;
	private String userPassword;
	
	private AuthListener listener;
	
	/**
	 * Resolved from the application context when the task is constructed; onAuthenticationResult
	 * reads the device id through it.
	 */
	private TelephonyManager telephonyManager = (TelephonyManager)TruckAccessMobileApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
	
	
	/**
	 * Single callback that receives the final status on the UI thread, before the AUTH event is
	 * written.
	 */
	public abstract static class AuthListener {
		
		public abstract void onResult(AuthStatus authStatus);
	}
	
    @Override
    protected AuthStatus doInBackground(String... params) {
		
		// Everything in doAuthentication, including the network calls and the storage wipe, runs
		// off the UI thread.
		return doAuthentication(params);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(AuthStatus status) {
    	
		onAuthenticationResult(status);
    }
	
	/**
	 * The fields and the execute arguments carry the same values; doAuthentication reassigns the
	 * fields from params by index 0 to 3, so the argument order here must match that.
	 */
	public void authenticate(Context context, String clientId, String clientPassword, String userId, String userPassword) {
		
		this.clientId = clientId;
		this.clientPassword = clientPassword;
		this.userId = userId;
		this.userPassword = userPassword;
		
		this.context = context;

		execute(clientId, clientPassword, userId, userPassword);
	}
	
	/**
	 * Replays the credentials that a previous successful doAuthentication saved under CLIENT_ID,
	 * CLIENT_PWD, USER_ID and USER_PWD.
	 */
	public void authenticateStoredCredentials(Context context) {
		
		String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
		String clientPassword = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
		String userId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
		String userPassword = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");			
		
		PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV");
		
		PreferenceStore.getSetting(null, PreferenceStore.STRING, "SRV_URL");
		
		authenticate(context, clientId, clientPassword, userId, userPassword);
	}
    
    /**
     * The listener is notified first, so it sees the status before the AUTH event is stored and
     * the sync is scheduled; non-success statuses do nothing beyond the listener call.
     */
    protected void onAuthenticationResult(AuthStatus status) {

		LocalDbManager db = LocalDbManager.getHelper();
		
		if(listener != null) {
			
			listener.onResult(status);
		}
		
		if(status == AuthStatus.Success) {

			// Date and time go into the event as two separate strings, for example "05/03/..." and
			// "09:07:30".
			String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
			String hours = new SimpleDateFormat("HH:mm:ss").format(new Date());
			
			
			// Stays empty when READ_PHONE_STATE is not granted or getDeviceId throws, and the AUTH
			// event is still recorded; a device id of 123 gives {"imei":"123"}.
			String paramsJson = "";

			try {
				
				if(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(TruckAccessMobileApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
					
					paramsJson = "{\"imei\":\"" + telephonyManager.getDeviceId() + "\"}";
				}
			}
			catch(Exception e) {
				
				e.printStackTrace();
			}
			
			db.addEvent(null, "AUTH", date, hours, false, paramsJson, null);

			TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 3);
		}
    }
	
	/**
	 * Returns BadParams unless there are exactly four params. Otherwise it calls
	 * identifyUserWithCredentials and maps the reply: null or empty gives NetworkError, a reply
	 * that Integer.valueOf cannot parse gives NetworkError, "8" gives the full reset and Success,
	 * "10" gives Disabled, and any other number such as "3" gives Failed.
	 */
	protected AuthStatus doAuthentication(String... params) {
		
		Log.v("AUTH", "Début Authentification");
		
		
		if(params.length != 4) {
			
			Log.e("AUTH", "Donnée non valide");
			return AuthStatus.BadParams;
		}
		
		this.clientId = params[0];
		this.clientPassword = params[1];
		this.userId = params[2];
		this.userPassword = params[3];
		
		String val = WebServiceClient.identifyUserWithCredentials(clientId, clientPassword, userId, userPassword);
		
		if((val != null) && !val.equals("")) {
			
			try {
				
				int authVal = Integer.valueOf(val);
				
			    if(authVal == 8) {
			    	
			    	// CONFIG_DATA is written here and again after clearSettings, because the clear
			    	// erases this first write.
			    	PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_DATA", Boolean.toString(true));
			    	
			    	SortedMap<String, HashMap<String, String>> recordList = WebServiceClient.getUserRecordsByCredentials(clientId, clientPassword, userId, userPassword);
					
					// If the map is empty the method returns Failed, and CONFIG_DATA stays set.
					// Otherwise firstKey takes the record with the lowest key in the sorted map.
					if(recordList.size() < 1) {
						
						Log.e("AUTH", "Auth ok but getUser failed");
						return AuthStatus.Failed;
					}
					
					String firstRecord = recordList.firstKey();
					
					HashMap<String, String> userRecord = recordList.get(firstRecord);
					
					// Only these two keys are required; CPT_TYPE, CPT_GROUP, CPT_BDD and
					// PUSH_SRV_URL may be null and are stored as returned.
					if(!userRecord.containsKey("CPT_LIB") || !userRecord.containsKey("CPT_CORRESP")) {
						
						Log.e("AUTH", "Auth ok but getUser doesn't containes LIB and CORRESP");
						return AuthStatus.Failed;
					}
					
					String userLib = userRecord.get("CPT_LIB");
					String userCorresp = userRecord.get("CPT_CORRESP");
					String userType = userRecord.get("CPT_TYPE");
					String userGroup = userRecord.get("CPT_GROUP");
					String baseBdd = userRecord.get("CPT_BDD");
					String pushSrvUrl = userRecord.get("PUSH_SRV_URL");
					
					// the server URL survives the reset of the settings
					String oldSrvUrl = PreferenceStore.getSetting(context, PreferenceStore.STRING, "SRV_URL");
					
					// APP_STATE stays 0 while the caches, documents and local database are reset
					// and the settings are rewritten. It turns to 1 only once that is done, so an
					// exception in between reaches the catch with APP_STATE still 0.
					PreferenceStore.clearSettings();

		            PreferenceStore.putSetting(context, PreferenceStore.STRING, "APP_STATE", String.valueOf(0));
					
					ModelManager.clearModels();
					CommonDataLoader.clearCommonData();
					LogoManager.clearLogos();
					AppConfig.getInstance().reset();
					
					Document2.deleteAll();
					
					LocalDbManager.getHelper().reinitBase();

					GregorianCalendar calendar = new GregorianCalendar();
					
					// The month is made 1-based and no field is zero-padded: DAY_OF_MONTH 5, MONTH
					// 2, HOUR_OF_DAY 9 and MINUTE 7 yield "5/3 à 9h7".
					String lastVerif = calendar.get(GregorianCalendar.DAY_OF_MONTH) + "/" + (1 + calendar.get(GregorianCalendar.MONTH)) + " à " + calendar.get(GregorianCalendar.HOUR_OF_DAY) + "h" + calendar.get(GregorianCalendar.MINUTE);
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_LAST_VERIF", lastVerif);
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "CLIENT_LAST_VERIF", lastVerif);
					
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "CLIENT_ID", clientId);
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "CLIENT_PWD", clientPassword);
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_ID", userId);
					PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_PWD", userPassword);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_LIB", userLib);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_TYPE", userType);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_CORRESP", userCorresp);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "USER_GROUP", userGroup);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "BASE_BDD", baseBdd);
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "PUSH_SRV_URL", pushSrvUrl);
			    	
			    	PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "CONFIG_DATA", Boolean.toString(true));
			    	PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "CONFIG_GEOLOC", Boolean.toString(true));
			    	
					// Writes back the SRV_URL that was read before clearSettings, but only when
					// that value was neither null nor empty.
					if(!"".equals(oldSrvUrl) && (oldSrvUrl != null)) {
						
						PreferenceStore.putSetting(context, PreferenceStore.STRING, "SRV_URL", oldSrvUrl);
					}
			    	
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "APP_STATE", String.valueOf(1));
			    	
			    	// These flags start false for the new account; other code is expected to set
			    	// them once each load has run.
			    	PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", "false");
			    	PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", "false");
			    	PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "MODEL_LOADED_AFTER_AUTHENTIFICATION", "false");
			    	
			    	// Records the installed version code at the time of authentication.
			    	PreferenceStore.putSetting(context, PreferenceStore.STRING, "LAST_MAJ_INFOS", String.valueOf(AppVersion.getVersionCode(context)));
			    	
					TruckAccessService.scheduleSync(context, 1001);
			    	
			        Log.i("AUTH", "Authentification réussie");
			        
			        // Without READ_PHONE_STATE the device id is not sent, and Success is still
			        // returned.
			        if(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
		        	
				        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 

						String deviceId = telephonyManager.getDeviceId();
						
				        Log.i("AUTH", "Device ID: " + deviceId);
				        
						// envoi de l'identifiant unique du téléphone (Device ID) au serveur
						WebServiceClient.sendDeviceId(deviceId);
		        	}
			        
			    	return AuthStatus.Success;
			    }
				else if(authVal == 10) {
					
					// Code 10 resets the app through resetApp(true) instead of the rebuild above.
					TruckAccessMobileApplication.resetApp(true);
			        
			    	return AuthStatus.Disabled;
				}
			    else {
			    	
			        Log.e("AUTH", "Failed. Code : " + authVal);
			    	return AuthStatus.Failed;
			    }
			}
			catch(Exception e) {
				
				// Any exception, from parsing the code or from any reset or settings step, is
				// reported as NetworkError.
				Log.e("AUTH", "Exception " + e.getMessage());
				
				return AuthStatus.NetworkError;
			}
		}
		else {
			
			Log.e("AUTH", "Verif user vide (erreur réseau)");
			
			return AuthStatus.NetworkError;
		}
	}
	
	/**
	 * Must be set before execute; onAuthenticationResult skips the callback when it is null.
	 */
	public void setListener(AuthListener listener) {
		
		this.listener = listener;
	}
	
	
	/**
	 * Every outcome doAuthentication can return; onAuthenticationResult acts beyond the listener
	 * only on Success.
	 */
	public enum AuthStatus {
		Failed,
		Success,
		NetworkError,
		BadParams,
		Disabled
	}
}
