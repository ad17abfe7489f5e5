/*
 * Drives the app's home screen: a grid of menu tiles whose visibility comes from AppConfig flags,
 * user and login controls, GPS and data toggles, and extra tiles built from configured links.
 * Logging in goes startLogin, then waitForPendingData when state 1 is already stored, then the
 * LectureCB scan, whose AUTH_STRING result goes back through onActivityResult into
 * processAuthString. processAuthString decrypts the string, stores mode and server URL, and runs
 * AuthTask. Logging out goes confirmLogout, then waitForPendingData, then performLogout. Several
 * paths end in the debounced recreate(), which rebuilds the screen from the stored app state,
 * preferences and configuration.
 */
package calnevio.truckaccess.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.update.AppVersion;
import calnevio.truckaccess.database.Counter;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.LocationTracker;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.AesDecryptor;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.AuthTask;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.Debouncer;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.HelpOpener;
import calnevio.truckaccess.tools.LogoManager;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Accueil extends BaseActivity {
	/**
	 * Built in onCreate and registered only between onStart and onStop, so config broadcasts sent
	 * while the screen is stopped never trigger a rebuild.
	 */
	private BroadcastReceiver configChangedReceiver;

	/**
	 * Decodes a scanned auth string in one of two bracket-prefixed formats and starts
	 * authentication. Each payload is AES-decrypted, trimmed and split on '|'. The old format
	 * takes its server URL from DbSchema.SERVER_URLS indexed by the mode. The new format carries
	 * the URL itself. Any exception in the inner blocks is only logged with Log.v.
	 */
	private void processAuthString(final String scanData) {
		String decScanData;
		String login;
		String mdp;
		String serviceUrl;
		String mode = "1";
		String loginTA;
		String mdpTA;
		String loginClient;
		String mdpClient;
		
		try {
			// Both prefix spellings have the same length, so the single substring call below
			// strips either one.
			if (scanData.startsWith("[TruckAccessAuth]") || scanData.startsWith("<TruckAccessAuth>")) {
				// Ancien format : l'url du service est déduite du mode prod/dev
				decScanData = scanData.substring("[TruckAccessAuth]".length());
				AesDecryptor aesDecryptor = new AesDecryptor(); 
				try {
					decScanData = new String(aesDecryptor.decrypt(decScanData), "UTF-8").trim();
					
					// Découpage par '|'
					String[] decryptedAuth = decScanData.split("\\|");
					int offset = 0;
					if (decryptedAuth.length >= 4) {
						if (decryptedAuth.length == 5) {
							// Utilisation du mode prod/dev
							offset = 1;
							mode = decryptedAuth[0];
						}
						loginTA = decryptedAuth[offset + 0];
						mdpTA = decryptedAuth[offset + 1];
						login = decryptedAuth[offset + 2];
						mdp = decryptedAuth[offset + 3];
						
						// Définit le mode prod/dev
						PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV", mode);
						
						// Ajoute l'url du service
						serviceUrl = DbSchema.SERVER_URLS[Integer.valueOf(mode)];
						
						PreferenceStore.putSetting(null, PreferenceStore.STRING, "SRV_URL", serviceUrl);
						
						// Service d'authentification
						AuthTask authTask = new AuthTask();
						// The listener runs once AuthTask reports a status. On Disabled the screen
						// is rebuilt so it shows the stored state again.
						authTask.setListener(new AuthTask.AuthListener() {
							@Override
							public void onResult(AuthTask.AuthStatus status) {
								// Notification du résultat
								if (status == AuthTask.AuthStatus.Success) {
									NotificationHelper.showNotification(3, 0, null);
								} else if (status == AuthTask.AuthStatus.Disabled) {
									NotificationHelper.showNotification(3, 2, null);
									recreate();
								} else {
									NotificationHelper.showNotification(3, 1, null);
								}
							}
						});
						authTask.authenticate(TruckAccessMobileApplication.getAppContext(),loginTA, mdpTA, login, mdp);
	            	}
				} catch (Exception e) {
					Log.v("PB Authentification", e.getMessage());
				}
			} else if (scanData.startsWith("[TruckAccessAuth2]") || scanData.startsWith("<TruckAccessAuth2>")) {
				// Nouveau format : l'url du service est incluse
				decScanData = scanData.substring("[TruckAccessAuth2]".length());
				AesDecryptor aesDecryptor = new AesDecryptor();
				try {
					decScanData = new String(aesDecryptor.decrypt(decScanData), "UTF-8").trim();
					
					// Découpage par '|'
					String[] decryptedAuth = decScanData.split("\\|");
					// New format: 6 fields mean a leading mode field, so offset 1, and the URL,
					// the two TA credentials and the two user credentials follow. With 5 fields,
					// mode stays "1" and the URL is field 0.
					if (decryptedAuth.length >= 4) {
						int offset = 0;
						if (decryptedAuth.length == 6) {
							// Utilisation du mode prod/dev
							offset = 1;
							mode = decryptedAuth[0];
						}
						
						// Ajoute l'url du service
						serviceUrl = decryptedAuth[offset + 0];
						loginTA = decryptedAuth[offset + 1];
						mdpTA = decryptedAuth[offset + 2];
						login = decryptedAuth[offset + 3];
						mdp = decryptedAuth[offset + 4];
						
						// Définit le mode prod/dev
						PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV", mode);
						
						// Ajoute l'url du service
						PreferenceStore.putSetting(null, PreferenceStore.STRING, "SRV_URL", serviceUrl);
						
						// Service d'authentification
						AuthTask authTask = new AuthTask();
						authTask.setListener(new AuthTask.AuthListener() {
							@Override
							public void onResult(AuthTask.AuthStatus status) {
								// Notification du résultat
								if(status == AuthTask.AuthStatus.Success) {
									// Enregistrement de la chaîne d'authentification
									PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "PREFCODE_USER_AUTH_STRING", scanData);
									NotificationHelper.showNotification(3, 0, null);
								} else if (status == AuthTask.AuthStatus.Disabled) {
									NotificationHelper.showNotification(3, 2, null);
									recreate();
								} else {
									NotificationHelper.showNotification(3, 1, null);
								}
							}
						});
						authTask.authenticate(TruckAccessMobileApplication.getAppContext(), loginTA, mdpTA, login, mdp);
	            	}
				} catch (Exception e) {
					Log.v("PB Authentification", e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			NotificationHelper.showNotification(3, 1, null);
		}
    }
	
	private View planningButton;
	private View planificationButton;
	private View flashageButton;
	private View chargementsButton;
	private View dechargementsButton;
	private View enlevementsClientButton;
	private View arrivagesButton;
	private View planificationFlashButton;
	private View flashageAgentButton;
	private View pointageButton;
	private View retoursButton;
	private View flashChargementButton;
	private View flashDechargementButton;
	private View configButton;
	private Button stopButton;
	private Button testButton;
	private ImageButton loginButton;
	private ImageButton logoutButton;
	private ImageButton helpButton;
	private View gpsAndDataLayout;
	private ToggleButton gpsToggle;
	private ToggleButton dataToggle;
	private ImageView userImage;
	private TextView userLabel;
	private GridLayout gridLayout;
	/**
	 * Holds the link tiles added by updateMenu, so the next updateMenu call can take them out of
	 * the grid before adding them again.
	 */
	private ArrayList<RelativeLayout> accueilLayouts = new ArrayList<RelativeLayout>();
	private View banetteButton;
	private View flashButton;
	private View configMenuButton;
	/**
	 * Observer of the scroll view; its layout and scroll callbacks keep the scroll arrow in sync.
	 */
	private ViewTreeObserver treeObserver;
	private ScrollView scrollView;
	private ImageView scrollArrow;
	
	/**
	 * Shared by all menu tiles. The clicked view's id is both the key for intentForButton and the
	 * request code, so onActivityResult sees which tile produced a result. A null intent means
	 * nothing is started here.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = intentForButton(v.getId());
			if (intent != null) {
				startActivityForResult(intent, v.getId());
			}
		}
	};
	
	/**
	 * A long press on the user image or label starts the same login flow as the login button.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			startLogin();
			return true;
		}
	};
	
	/**
	 * Retourne l'intent correspondant aux boutons du menu
	 * @param buttonId Identifiant du bouton de menu
	 * @return Intent
	 */
	private Intent intentForButton(int buttonId) {
		// Tiles that only need a target activity return an intent, and the shared click listener
		// starts it. The btFlashage, btArret and btTest cases fall through to null: btFlashage
		// starts its own activity with request code detBtLstScan and a slide transition, and
		// btArret posts a local notification.
		switch(buttonId) {
		case R.id.btPlanification:
			return new Intent(this, SearchRefOnlineActivity.class);
			
		case R.id.btChargements:
		    Intent intentChargements = new Intent(this, TourneesJourActivity.class);
		    intentChargements.putExtra("MODE", "CHARGEMENT");
		    return intentChargements;
			
		case R.id.btDechargements:
		    Intent intentDechargements = new Intent(this, TourneesJourActivity.class);
		    intentDechargements.putExtra("MODE", "DECHARGEMENT");
		    return intentDechargements;
			
		case R.id.btEnlevementsClient:
		    Intent intentEnlevementsClient = new Intent(this, OrdreTourneeActivity.class);
		    intentEnlevementsClient.putExtra("MODE", "ENLEVEMENT_CLIENT");
		    return intentEnlevementsClient;
		    
		case R.id.btArrivages:
		    Intent intentArrivages = new Intent(this, TourneesJourActivity.class);
		    intentArrivages.putExtra("MODE", "ARRIVAGE");
		    return intentArrivages;
		    
		case R.id.btPlanificationParFlashage:
		    Intent intentPlanificationParFlashage = new Intent(this, TourneesJourActivity.class);
		    intentPlanificationParFlashage.putExtra("MODE", "PLANIFICATION_FLASH");
		    return intentPlanificationParFlashage;
		    
		case R.id.btFlashageAgentDeQuai:
		    Intent intentFlashageAgentDeQuai = new Intent(this, FlashageAgentDeQuai.class);
		    return intentFlashageAgentDeQuai;
		    
		case R.id.btPointage:
			Intent intentPointage = new Intent(this, ScanCBV2.class);
			intentPointage.putExtra("SCAN_MODE", "NO_PROVIDER");
			intentPointage.putExtra("SCAN_SUB_MODE", "RELAIS");
			return intentPointage; 
		
		case R.id.btRetours:
		    Intent intentRetours = new Intent(this, OrdreTourneeActivity.class);
		    intentRetours.putExtra("MODE", "RETOUR");
		    return intentRetours;
		
		case R.id.btFlashChargement:
			Intent intentFlashChargement = new Intent(this, ScanCBV2.class);
			intentFlashChargement.putExtra("SCAN_MODE", "NO_PROVIDER");
			intentFlashChargement.putExtra("SCAN_SUB_MODE", "CHARGEMENT");
			return intentFlashChargement;
		
		case R.id.btFlashDechargement:
			Intent intentFlashDechargement = new Intent(this, ScanCBV2.class);
			intentFlashDechargement.putExtra("SCAN_MODE", "NO_PROVIDER");
			intentFlashDechargement.putExtra("SCAN_SUB_MODE", "DECHARGEMENT");
			return intentFlashDechargement;
		
		case R.id.btPlanning:
			return new Intent(this, Planning.class);
			
		case R.id.btFlashage:
			Intent intent = new Intent(this, Flashage.class);
			// The Flashage screen receives an Etape whose ET_NUM_COMMANDE field is "SCAN".
			HashMap<String, String> mapEtapeScan = new HashMap<String, String>();
			mapEtapeScan.put("ET_NUM_COMMANDE", "SCAN");
			Etape etapeScan = new Etape(mapEtapeScan);
			intent.putExtra("ETAPE", etapeScan);
			startActivityForResult(intent, R.id.detBtLstScan);
			overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
			break;
			
		case R.id.btConfig:
			return new Intent(this, Config.class);
			
		case R.id.btArret:
			notifyNewMissions();
			break;
			
		case R.id.btTest:
			break;
		}
		
		return null;
	}
	
	/**
	 * Pairs with onStop, so the receiver is registered only while the activity is visible.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    LocalBroadcastManager.getInstance(this).registerReceiver(configChangedReceiver, new IntentFilter("calnevio.truckaccess.BROADCAST_CONFIG_CHANGED"));
	}
	
	@Override
	protected void onStop() {
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(configChangedReceiver);
	    super.onStop();
	}
	
	/**
	 * Posts a local notification with a fixed id of 0, so a later call replaces the earlier
	 * notification instead of stacking. Tapping it opens this activity in a new task, and
	 * setAutoCancel removes it.
	 */
	private void notifyNewMissions() {
	    long when = System.currentTimeMillis();         // notification time
	    Intent launchIntent = new Intent(this, Accueil.class);
	    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 0);
	    Notification notification = new NotificationCompat.Builder(getApplicationContext())
	        .setAutoCancel(true)
	        .setSmallIcon(R.drawable.truck_uhd) // required
	        .setTicker("Nouvelles missions !")
	        .setWhen(when)
			.setContentTitle("Nouvelles missions !")
			.setContentText("Consultez le planning.")
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
	        .build();

	    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.notify(0, notification);
	}
	
	/**
	 * Caches every view the other methods use. findViewById returns null for an id missing from
	 * activity_accueil, and the next call on that view would then fail.
	 */
	private void bindViews() {
		userImage = (ImageView)findViewById(R.id.imgUser);
		userLabel = (TextView)findViewById(R.id.tvUser);
		planningButton = findViewById(R.id.btPlanning);
		planificationButton = findViewById(R.id.btPlanification);
		flashageButton = findViewById(R.id.btFlashage);
		chargementsButton = findViewById(R.id.btChargements);
		dechargementsButton = findViewById(R.id.btDechargements);
		enlevementsClientButton = findViewById(R.id.btEnlevementsClient);
		arrivagesButton = findViewById(R.id.btArrivages);
		planificationFlashButton = findViewById(R.id.btPlanificationParFlashage);
		flashageAgentButton = findViewById(R.id.btFlashageAgentDeQuai);
		pointageButton = findViewById(R.id.btPointage);
		retoursButton = findViewById(R.id.btRetours);
		flashChargementButton = findViewById(R.id.btFlashChargement);
		flashDechargementButton = findViewById(R.id.btFlashDechargement);
		configButton = findViewById(R.id.btConfig);
		stopButton = (Button)findViewById(R.id.btArret);
		testButton = (Button)findViewById(R.id.btTest);
		helpButton = (ImageButton) findViewById(R.id.btnAide);
		
		// These three fields point to the same views as planificationButton, flashageButton and
		// configButton. updateMenu toggles them under separate config keys.
		banetteButton = findViewById(R.id.btPlanification);
		flashButton = findViewById(R.id.btFlashage);
		configMenuButton = findViewById(R.id.btConfig);
		
		gpsAndDataLayout = findViewById(R.id.layoutGPSAndData);
		gpsToggle = (ToggleButton)findViewById(R.id.toggleGps);
		dataToggle = (ToggleButton)findViewById(R.id.toggleData);
		// Clears any checked listener, so updateMenu can set the toggle's state before it attaches
		// its own listener.
		dataToggle.setOnCheckedChangeListener(null);
		
		loginButton = (ImageButton)findViewById(R.id.btChauffeurLogin);
		logoutButton = (ImageButton)findViewById(R.id.btChauffeurLogout);
		
		gridLayout = (GridLayout) findViewById(R.id.gridLayout);
		
		scrollView = (ScrollView) findViewById(R.id.accueilScrollView);
		scrollArrow = (ImageView) findViewById(R.id.flecheScroll);
		
		// Shows the version code as text. Example: a three-digit code 123 becomes "v 1.23", and
		// any other length, such as 45, is shown raw. Failures are swallowed, so a missing view
		// leaves the label untouched.
		try {
		    TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		    String version = AppVersion.getVersionCode(this)+"";
		    if(version.length()==3){
                version = "v "+version.substring(0,1)+"."+version.substring(1,3);
            }

            txtVersion.setText(version);
		}catch (Exception e){
		}
	}
	
	/**
	 * Has to run after bindViews, since every listener goes on a cached view field.
	 */
	private void setupListeners() {
		// Mise en place des listeners
		userImage.setOnLongClickListener(longClickListener);
		userLabel.setOnLongClickListener(longClickListener);
		planningButton.setOnClickListener(itemClickListener);
		planificationButton.setOnClickListener(itemClickListener);
		flashageButton.setOnClickListener(itemClickListener);
		chargementsButton.setOnClickListener(itemClickListener);
		dechargementsButton.setOnClickListener(itemClickListener);
		enlevementsClientButton.setOnClickListener(itemClickListener);
		arrivagesButton.setOnClickListener(itemClickListener);
		planificationFlashButton.setOnClickListener(itemClickListener);
		flashageAgentButton.setOnClickListener(itemClickListener);
		pointageButton.setOnClickListener(itemClickListener);
		retoursButton.setOnClickListener(itemClickListener);
		flashChargementButton.setOnClickListener(itemClickListener);
		flashDechargementButton.setOnClickListener(itemClickListener);
		configButton.setOnClickListener(itemClickListener);
		stopButton.setOnClickListener(itemClickListener);
		testButton.setOnClickListener(itemClickListener);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin();
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpOpener.openHelpPdf(Accueil.this);
			}
		});
	}
	
	/**
	 * Every rebuild of this screen, from the config broadcast, an auth Disabled status or a
	 * logout, is handed to the debouncer built with 500, which later runs the real
	 * Activity.recreate.
	 */
	@Override
    public void recreate() {
    	debouncer.postDebounced(new Runnable() {
			@Override
			public void run() {
				Accueil.super.recreate();
			}
		});
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Active listener
		configChangedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isScenarioOff = PreferenceStore.getBooleanSetting(Accueil.this, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", true);
				boolean isConfigOff = PreferenceStore.getBooleanSetting(Accueil.this, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", true);
				boolean isModelOff = PreferenceStore.getBooleanSetting(Accueil.this, "MODEL_LOADED_AFTER_AUTHENTIFICATION", true);
				
				if (isScenarioOff && isConfigOff && isModelOff) {
					recreate();
				}
			}
		};
		
		// The receiver is created before super.onCreate, so it exists before onStart registers it.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_accueil);
        
        // Binds every view field. It must run before setupListeners and updateUserState, which use those
        // fields.
        bindViews();
        
        setupListeners();
        
        // dataManager must be set here, before updateUserState and before startLogin reads it.
        dataManager = LocalDbManager.getHelper();
        userState = dataManager.getAppState();
        
        updateUserState();
        // The layout listener recomputes the arrow after each layout pass, for example after
        // updateMenu adds or removes tiles.
        treeObserver = scrollView.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               updateScrollArrow();
            }
        });
        
        treeObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {

		        // The arrow hides only at the exact bottom, where scrollY equals content height
		        // minus view height. Example: content 1200 px and view 800 px give 400.
		        if(scrollView.getScrollY() == scrollView.getChildAt(0).getHeight()-scrollView.getHeight()){
		        	scrollArrow.setVisibility(View.INVISIBLE);
		        }
		        else{
		        	scrollArrow.setVisibility(View.VISIBLE);
		        }
			}
		});
    }

    /**
     * Méthode appelée quand l'activité redevient visible <br>
     * Met à jour le menu et lance le service TruckAccess
     */
    @Override
    protected void onResume() {
        // updateMenu runs on every resume, so config changes made elsewhere, such as in the Config
        // screen, show up when the user comes back. A sync is scheduled each time.
        super.onResume();
        updateMenu();
        startTruckAccessService(getApplicationContext());
    }
    
    private void startTruckAccessService(Context context) {
        TruckAccessService.scheduleSync(context, null);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_accueil, menu);
		return true;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The request code matches the one used in startBarcodeReading. updateUserState runs after
    	// every result, whatever the request code.
    	if (requestCode == R.id.imgUser && data != null && resultCode == RESULT_OK) {
    		// getExtras() is dereferenced directly, so a result Intent without extras would throw
    		// here.
    		String scanData = data.getExtras().getString("AUTH_STRING");
    		if(scanData != null && !"".equals(scanData)) {
    			processAuthString(scanData);
    		}
    	}
    	updateUserState();
    }
    
	/**
	 * Applies AppConfig flags to each tile and toggle, then rebuilds the link tiles. Only
	 * menu.planning defaults to visible when its key is absent; the other keys go through
	 * getBoolean. A tile that is turned off is also removed from the grid, so it leaves no empty
	 * cell. Once removed, a later call that finds the flag true only changes its visibility until
	 * the activity is recreated.
	 */
	private void updateMenu() {
		final AppConfig config = AppConfig.getInstance();
		
		if (config.getBooleanOrDefault("menu.planning", true)) {
			planningButton.setVisibility(View.VISIBLE);
		} else {
			planningButton.setVisibility(View.GONE);
			gridLayout.removeView(planningButton);
		}
		
		if (config.getBoolean("menu.banette")) {
			banetteButton.setVisibility(View.VISIBLE);
		} else {
			banetteButton.setVisibility(View.GONE);
			gridLayout.removeView(banetteButton);
		}
		if (config.getBoolean("menu.flash")) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.GONE);
			gridLayout.removeView(flashButton);
		}
		if (config.getBoolean("menu.configuration")) {
			configMenuButton.setVisibility(View.VISIBLE);
		} else {
			configMenuButton.setVisibility(View.GONE);
			gridLayout.removeView(configMenuButton);
		}
		if (config.getBoolean("menu.chargements")) {
		    chargementsButton.setVisibility(View.VISIBLE);
		} else {
		    chargementsButton.setVisibility(View.GONE);
            gridLayout.removeView(chargementsButton);
		}
		if (config.getBoolean("menu.dechargements")) {
		    dechargementsButton.setVisibility(View.VISIBLE);
		} else {
		    dechargementsButton.setVisibility(View.GONE);
            gridLayout.removeView(dechargementsButton);
		}
		if (config.getBoolean("menu.enlevementsClient")) {
            enlevementsClientButton.setVisibility(View.VISIBLE);
        } else {
            enlevementsClientButton.setVisibility(View.GONE);
            gridLayout.removeView(enlevementsClientButton);
        }
		if (config.getBoolean("menu.arrivages")) {
            arrivagesButton.setVisibility(View.VISIBLE);
        } else {
            arrivagesButton.setVisibility(View.GONE);
            gridLayout.removeView(arrivagesButton);
        }
		if (config.getBoolean("menu.planificationFlashage")) {
            planificationFlashButton.setVisibility(View.VISIBLE);
        } else {
            planificationFlashButton.setVisibility(View.GONE);
            gridLayout.removeView(planificationFlashButton);
        }
		if (config.getBoolean("menu.flashageAgentDeQuai")) {
            flashageAgentButton.setVisibility(View.VISIBLE);
        } else {
            flashageAgentButton.setVisibility(View.GONE);
            gridLayout.removeView(flashageAgentButton);
        }
		if (config.getBoolean("menu.pointage")) {
			pointageButton.setVisibility(View.VISIBLE);
		} else {
			pointageButton.setVisibility(View.GONE);
			gridLayout.removeView(pointageButton);
		}
		if (config.getBoolean("menu.retours")) {
			retoursButton.setVisibility(View.VISIBLE);
		} else {
			retoursButton.setVisibility(View.GONE);
			gridLayout.removeView(retoursButton);
		}
		if (config.getBoolean("menu.flashChargement")) {
		    flashChargementButton.setVisibility(View.VISIBLE);
		} else {
		    flashChargementButton.setVisibility(View.GONE);
            gridLayout.removeView(flashChargementButton);
		}
		if (config.getBoolean("menu.flashDechargement")) {
		    flashDechargementButton.setVisibility(View.VISIBLE);
		} else {
		    flashDechargementButton.setVisibility(View.GONE);
            gridLayout.removeView(flashDechargementButton);
		}
		if (config.getBoolean("menu.geoloc")) {
			// Detaching the listener before setChecked keeps the programmatic state change from
			// saving CONFIG_GEOLOC or reconfiguring the tracker again.
			gpsToggle.setOnCheckedChangeListener(null);
			gpsToggle.setVisibility(View.VISIBLE);
			gpsToggle.setChecked(AppConfig.getInstance().isGeolocEnabled());
			// The flag is checked again when the toggle is tapped, because config may have changed
			// since this listener was attached. The new state is saved, applied to the
			// LocationTracker singleton, and then checked against the device settings through this
			// activity.
			gpsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (config.getBoolean("menu.geoloc")) {
						Log.v("ACCUEIL CHECK", "Modification GPS : " + isChecked);
						PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_GEOLOC", Boolean.toString(isChecked));
						LocationTracker tracker = LocationTracker.getInstance();
						tracker.setEnabled(isChecked);
						tracker.checkSettings(Accueil.this);
					}
				}
			});
		} else {
			gpsToggle.setVisibility(View.GONE);
		}
		if (config.getBoolean("menu.data")) {
			// Same detach-then-set order as the GPS toggle, so restoring the saved data state does
			// not schedule a sync.
			dataToggle.setOnCheckedChangeListener(null);
			dataToggle.setVisibility(View.VISIBLE);
			final boolean dataEnabled = AppConfig.getInstance().isDataEnabled();
			dataToggle.setChecked(dataEnabled);
	        dataToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (config.getBoolean("menu.data")) {
						Log.v("ACCUEIL CHECK", "Modification data : " + isChecked);
						Context context = TruckAccessMobileApplication.getAppContext();
						PreferenceStore.putSetting(context, PreferenceStore.BOOLEAN, "CONFIG_DATA", Boolean.toString(isChecked));
						// The sync argument depends on the new state given by isChecked.
						if (isChecked) {
							TruckAccessService.scheduleSync(context, 1002);
						} else {
							TruckAccessService.scheduleSync(context, 1001);	
						}
					}
				}
	        });
		} else {
			// With the data toggle hidden, a stored false is overwritten with true, so data cannot
			// stay off while the user has no switch to turn it back on.
			dataToggle.setOnCheckedChangeListener(null);
			dataToggle.setVisibility(View.GONE);
			final boolean dataEnabled = AppConfig.getInstance().isDataEnabled();
	        // Sans le menu data, les data sont forcées à actif
	        if (!dataEnabled) {
		        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_DATA", Boolean.toString(true));
	        }
		}
		if (config.getBoolean("menu.logout")) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
		}
		gpsAndDataLayout.setVisibility(View.VISIBLE);
		
		// Removes the link tiles added by the previous call, so each resume does not add a second
		// copy of every link.
		for(RelativeLayout layout : accueilLayouts){
			gridLayout.removeView(layout);
		}
		
		// Boutons de liens configurés
		JSONArray urls = config.getArray("menu.accueilUrls", new JSONArray());
		
		// Each entry must be a JSON object with both "URL" and "LIB". A malformed entry throws
		// JSONException, is skipped, and the rest are still built.
		if(urls != null && urls.length() > 0){
			for(int i = 0; i< urls.length(); i++){
				try {
					JSONObject url = urls.getJSONObject(i);
					String source = url.getString("URL");
					String title = url.getString("LIB");
					RelativeLayout newButton = new RelativeLayout(this);
					ImageView logo = new ImageView(this);
					TextView newTitle = new TextView(this);
					
					// Sizes in dp are converted to pixels below. Example: on a device with density
					// 3.0, the 140 dp tile becomes 420 px and the 100 dp logo 300 px.
					int sizeInDp = 140;
					int margin = 10;
					int padding = 10;
					int sizeLogo = 100;
					
					int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, getResources().getDisplayMetrics());
					int margeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
					int padingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
					int logoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeLogo, getResources().getDisplayMetrics());
					
					newButton.setPadding(padingInPixels, padingInPixels, padingInPixels, padingInPixels);
					
					newButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_acceuil));
			        logo.setImageDrawable(getResources().getDrawable(R.drawable.menu_principal_lien));
			        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        newTitle.setText(title);
			        newTitle.setTextColor(getResources().getColor(R.color.primary));
			        newTitle.setGravity(Gravity.CENTER);
			        newButton.addView(newTitle);
			        newButton.addView(logo);
			        // Each tile is a fixed square with equal margins, so link tiles line up in the
			        // grid.
			        GridLayout.LayoutParams param = new GridLayout.LayoutParams(new RelativeLayout.LayoutParams(sizeInPixels, sizeInPixels));
					param.setMargins(margeInPixels, margeInPixels, margeInPixels, margeInPixels);
					gridLayout.addView(newButton, param);
					accueilLayouts.add(newButton);
					
					RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(logoSize, logoSize);
					imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
					logo.setLayoutParams(imageParams);
					
					// Once newTitle has been added to the RelativeLayout above, its layout params
					// are RelativeLayout.LayoutParams, which is why this cast works. It relies on
					// addView running first.
					RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)newTitle.getLayoutParams();
					titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
					newTitle.setLayoutParams(titleParams);
					
					
					// Each tile gets its own listener holding its own URL.
					newButton.setOnClickListener(new UrlClickListener(source));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Ouvre l'url du bouton dans le navigateur
	private class UrlClickListener implements View.OnClickListener{

		/**
		 * Set in the constructor and replaced by the guessed form on the first click, so later
		 * clicks reuse the corrected URL.
		 */
		String url;

		UrlClickListener(String url){
			this.url = url;
		}

		@Override
		public void onClick(View view){

			// A string that isValidUrl rejects is rewritten by URLUtil.guessUrl, which for example
			// adds an http scheme to a bare host before the ACTION_VIEW intent is built.
			if(!URLUtil.isValidUrl(this.url)){
				this.url = URLUtil.guessUrl(this.url);
			}

			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(myIntent);
		}
	}
	
	/**
	 * Shows the scroll arrow and scrollbar only when at least one grid child is not fully inside
	 * the visible area. The loop stops at the first such child.
	 */
	private void updateScrollArrow() {
		boolean isFullyVisable = true;
		for(int i = 0; i<gridLayout.getChildCount(); i++){
			View v = gridLayout.getChildAt(i);
			if(!isViewFullyVisable(v)){
				isFullyVisable = false;
				break;
			}
		}
		if(!isFullyVisable){

			// Even when content overflows, the arrow is not turned on if the view is already
			// scrolled to the very bottom. This is the same test the scroll listener uses.
			if(scrollView.getScrollY() != scrollView.getChildAt(0).getHeight()-scrollView.getHeight()){
				scrollArrow.setVisibility(View.VISIBLE);
			}
			scrollView.setVerticalScrollBarEnabled(true);
		}else{

			scrollArrow.setVisibility(View.GONE);
			scrollView.setVerticalScrollBarEnabled(false);
		}
	}
	
	/**
	 * Compares the child's Y position, relative to the grid, with the scroll view's drawing rect.
	 * The inequalities are strict, so a child touching an edge counts as not fully visible.
	 */
	private boolean isViewFullyVisable(View v){
		Rect scrollBounds = new Rect();
		scrollView.getDrawingRect(scrollBounds);
		
		float top = v.getY();
		float bottom = top + v.getHeight();
		
		if(scrollBounds.top < top && scrollBounds.bottom > bottom){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Last app state read from LocalDbManager, or 0 while the after-authentication loads are
	 * pending. updateUserState switches on it.
	 */
	private int userState;
	private LocalDbManager dataManager;
	/**
	 * Used only by recreate() to defer and group rebuild requests.
	 */
	private Debouncer debouncer = new Debouncer(500);
	
	/**
	 * Met à jour l'état utilisateur et l'activation des boutons du menu.
	 * Relance la synchronisation si le chargement après authentification n'est pas terminé.
	 */
	private void updateUserState() {
			// These three flags, read with a default of true, are the same ones the config
			// receiver checks.
			boolean isScenarioOff = PreferenceStore.getBooleanSetting(this, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", true);
			boolean isConfigOff = PreferenceStore.getBooleanSetting(this, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", true);
			boolean isModelOff = PreferenceStore.getBooleanSetting(this, "MODEL_LOADED_AFTER_AUTHENTIFICATION", true);
			
			if (isScenarioOff && isConfigOff && isModelOff) {
				dataManager = LocalDbManager.getHelper();
				userState = dataManager.getAppState();
			} else {
				// While loads are pending, the screen shows the default case and a sync is
				// scheduled with argument 30.
				userState = 0;
				
				// Relance la synchro
				TruckAccessService.scheduleSync(this, 30);
			}
		
		// Only state 1 enables the planning and flashage tiles. State 5 marks the user label red
		// with "-" and shows an "Utilisateur incorrect" toast. Every other value, including the
		// forced 0, disables those two tiles. Config stays enabled in every case.
		switch (userState) {
			default:
				userImage.setEnabled(true);
				userLabel.setEnabled(true);
				userLabel.setTextColor(userLabel.getTextColors());
				planningButton.setEnabled(false);
				flashageButton.setEnabled(false);
				configButton.setEnabled(true);
				break;

			case 5:
				userImage.setEnabled(true);
				userLabel.setEnabled(true);
				userLabel.setText("-");
				userLabel.setTextColor(Color.RED);
				planningButton.setEnabled(false);
				flashageButton.setEnabled(false);
				configButton.setEnabled(true);
				DialogHelper.showToast("Utilisateur incorrect");
				break;

			case 1:
				userImage.setEnabled(true);
	            userLabel.setText(PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_LIB"));
				userLabel.setEnabled(true);
				userLabel.setTextColor(userLabel.getTextColors());
				planningButton.setEnabled(true);
				flashageButton.setEnabled(true);
				configButton.setEnabled(true);
				break;
		}
	}

	/**
	 * Runs action at once when no sync counts are pending. Otherwise it requests a sync and shows
	 * a dialog with an indeterminate progress bar that polls the counts every second and runs
	 * action as soon as they reach 0. After about 30 seconds it shows a force button that runs
	 * action anyway, and a cancel button.
	 */
	private void waitForPendingData(final Runnable action, String actionLabel) {
		// A one-element array, so the anonymous Runnable can update the count.
		final int[] pending = { Counter.sumValues(LocalDbManager.getHelper().getSyncCounts()) };
		if (pending[0] > 0) {
			TruckAccessService.requestSync(Accueil.this);

			final Handler handler = new Handler();
			final CustomDialog messageDialog = new CustomDialog(this);

			messageDialog.setDialogTitle(getString(R.string.message_donnees_en_attente_title));
			// The plural form is chosen from the pending count, which is also substituted into the
			// text.
			messageDialog.setDialogMessage(getResources().getQuantityString(R.plurals.message_donnees_en_attente_body, pending[0], pending[0]));
			// Forcing stops the polling first, so action cannot run a second time from the polling
			// Runnable.
			messageDialog.setPositiveButton(actionLabel + " (" + getString(R.string.forcer) + ")", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.removeCallbacksAndMessages(null);
					action.run();
				}
			});

			messageDialog.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.removeCallbacksAndMessages(null);
				}
			});

			// Any dismissal, including back or cancel, removes pending polls, so nothing keeps
			// posting after the dialog is gone.
			messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					handler.removeCallbacksAndMessages(null);
				}
			});

			ProgressBar progress;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progress = new ProgressBar(new ContextThemeWrapper(this, android.R.style.Theme_Material), null, android.R.attr.progressBarStyleHorizontal);
			} else {
	    	    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			}
			progress.setIndeterminate(true);
    	    // Converts 10 dp to pixels from the system display density. Example: densityDpi 480
    	    // over the default 160 gives a factor of 3, so 30 px.
    	    int padding = Math.round((float)10 * ((float)Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
    	    progress.setPadding(padding, 0, padding, padding);
			messageDialog.setCustomView(progress);

			messageDialog.show();
			// Buttons are hidden after show(), presumably because the dialog's button views only
			// exist once it is shown; they stay hidden until the 30-second mark.
			messageDialog.setButtonsVisibility(View.GONE);

			// The first run happens right away. elapsedMillis grows by 1000 per run while data is
			// pending, so the test at 30000 passes on the 31st run, about 30 seconds in.
			handler.post(new Runnable() {
				private int elapsedMillis = 0;

				@Override
				public void run() {
					ArrayList<Counter> counts = LocalDbManager.getHelper().getSyncCounts();
					pending[0] = Counter.sumValues(counts);

					if (pending[0] > 0) {
						messageDialog.setDialogMessage(getResources().getQuantityString(R.plurals.message_donnees_en_attente_body, pending[0], pending[0]));
						
						// Bouton à partir 30s
						if (elapsedMillis >= 30000) {
							messageDialog.setButtonsVisibility(View.VISIBLE);
						}
						elapsedMillis += 1000;

						handler.postDelayed(this, 1000);
					} else {
						// The dismiss listener removes callbacks before action runs, so no further
						// poll is queued.
						messageDialog.dismiss();
						action.run();
					}
				}
			});
		} else {
			action.run();
		}
	}

	/**
	 * Lance la lecture de la chaîne d'authentification, après confirmation
	 * et attente des données en attente si un utilisateur est déjà connecté.
	 */
	private void startLogin() {
		// Opening the scanner is wrapped in a Runnable so waitForPendingData can run it later, or
		// right away when nothing is pending.
		final Runnable scanAction = new Runnable() {
			@Override
			public void run() {
				startBarcodeReading();
			}
		};
		
		// A fresh read from the database. This local value shadows the userState field, which may
		// be 0 only because loads were pending.
		final int userState = dataManager != null ? dataManager.getAppState() : 0;
		
		// Si l'utilisateur déjà connecté
		if (userState == 1) {
			// Yes waits for pending data and then opens the scanner. No does nothing.
			DialogHelper.showConfirmDialogWithLabels(
					getString(R.string.message_identification_title),
					getString(R.string.message_identification_body),
					Accueil.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							waitForPendingData(scanAction, getString(R.string.identifier));
						}
					},
					getString(R.string.oui),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					},
					getString(R.string.non)
			);
		} else {
			// In any other state the scanner opens without confirmation or waiting.
			scanAction.run();
		}
	}
	
	/**
	 * Its request code R.id.imgUser is the one onActivityResult checks before passing AUTH_STRING
	 * to processAuthString.
	 */
	private void startBarcodeReading() {
		// Lecture de la chaîne d'authentification
		startActivityForResult(new Intent(getApplicationContext(), LectureCB.class), R.id.imgUser);
		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
	}

	/**
     * Confirmation de déconnexion par un dialog popup
     */
	private void confirmLogout() {
		// Logout is deferred in a Runnable, so it runs only after the user confirms and pending
		// data is flushed or the user forces it.
		final Runnable logoutAction = new Runnable() {
			@Override
			public void run() {
				performLogout();
			}
		};

		DialogHelper.showConfirmDialogWithLabels(
				getString(R.string.message_deconnexion_title),
				getString(R.string.message_deconnexion_body),
				Accueil.this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						waitForPendingData(logoutAction, getString(R.string.deconnecter));
					}
				},
				getString(R.string.oui),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				},
				getString(R.string.non)
		);
	}
	
	/**
	 * Clears the user's data in a fixed order, then rebuilds the screen.
	 */
	private void performLogout() {
		// The sync is scheduled before anything is cleared.
		TruckAccessService.scheduleSync(Accueil.this, 1002);
		// Supprime les logos
		LogoManager.clearLogos();
		// Réinitialise la configuration
		AppConfig.getInstance().reset();
		// Supprime les préférences utilisateur
		PreferenceStore.clearSettings();
		// Written after clearSettings, so this APP_STATE value survives the wipe.
		PreferenceStore.putSetting(Accueil.this, PreferenceStore.STRING, "APP_STATE", String.valueOf(3));
		// Met la version à jour
		PreferenceStore.putSetting(getApplicationContext(), PreferenceStore.STRING, "LAST_MAJ_INFOS", String.valueOf(AppVersion.getVersionCode(this)));
		
		// Récupère la base de donnée
		LocalDbManager localDb = LocalDbManager.getHelper();
		// Resets the local database, purges old photos and cleans orphan documents, so the next
		// login starts from an empty local store.
		localDb.reinitBase();
		localDb.purgeOldPhotos();
		Document2.cleanOrphans();
		
		// Rafraîchit l'écran
		recreate();
	}
}
