/*
 * Lazily created singleton that keeps one fused location subscription whose interval, displacement
 * and priority come from AppConfig, with defaults picked from DbSchema tables by the MODE_PROD_DEV
 * setting. setEnabled rebuilds the request through updateRequest and restarts the subscription
 * when it changed. Each batch of fixes goes through onLocation, which stores only fixes within the
 * accuracy limit, and then schedules a sync. requestImmediate adds a one-shot high-accuracy
 * request next to the regular one, and checkSettings asks the system for suitable location
 * settings. Both subscription paths need fine and coarse location permission and silently do
 * nothing without them.
 */
package calnevio.truckaccess.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.NotificationHelper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public final class LocationTracker {

    private static LocationTracker instance = null;

    /**
     * True while locationCallback is registered with fusedClient; setEnabled uses it to avoid
     * registering twice or removing a callback that was never added.
     */
    private boolean listening = false;
    /**
     * Last value passed to setEnabled; checkSettings returns at once while it is false.
     */
    private boolean enabled = false;

    /**
     * One client serves both the regular and the immediate subscriptions.
     */
    private FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(getContext());
    private LocationRequest locationRequest;
    /**
     * Regular subscription callback: every delivered fix is filtered and saved by onLocation, then
     * one sync is scheduled per batch, not per fix.
     */
    private LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                Log.v("GPS", locations.size() + " New Positions");
                for (Location oneLocation : locations) {
                    onLocation(oneLocation);
                }
                TruckAccessService.scheduleSync(getContext(), Integer.valueOf(6));
            }
    };

    // Une seule position immediate : on se desabonne des la premiere reponse
    private LocationCallback immediateCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.v("GPS", "New Immmediate Position");
            List<Location> locations = locationResult.getLocations();
            for (Location oneLocation : locations) {
                onLocation(oneLocation);
                // A batch with no fixes leaves the callback registered, since removal happens only
                // inside the loop.
                fusedClient.removeLocationUpdates(immediateCallback);
            }
            TruckAccessService.scheduleSync(getContext(), Integer.valueOf(6));
        }
    };

    /**
     * Starts listening right away only when geolocation is enabled in AppConfig; otherwise the
     * tracker stays disabled until enable or setEnabled(true) is called.
     */
    private LocationTracker() {
        if (AppConfig.getInstance().isGeolocEnabled()) {
            setEnabled(true);
        }
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    private Context getContext() {
        return TruckAccessMobileApplication.getAppContext();
    }

    /**
     * Asks the settings client whether the current request can be served; an activity is needed
     * only to show the resolution dialog, whose result comes back to it with request code 0.
     */
    public void checkSettings(Activity activity) {
        if (!enabled) {
            return;
        }

        if (locationRequest == null) {
            updateRequest();
        }

        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(getContext());
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    Log.v("GPS", "Location Settings Good");
                }
                catch(ApiException e) {
                    switch (e.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.e("GPS", "Location Settings RESOLUTION_REQUIRED");
                            // Without an activity the unmet settings are only logged.
                            if (activity != null) {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    resolvable.startResolutionForResult(activity,
                                            0);
                                }
                                catch (IntentSender.SendIntentException sendEx) {
                                    sendEx.printStackTrace();
                                }
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e("GPS", "Location Settings SETTINGS_CHANGE_UNAVAILABLE");
                            // Location settings are inadequate, but there's nothing we can do.
                            break;
                    }
                }
            }
        });
    }

    // retourne true si ca a changé
    private boolean updateRequest() {
        // MODE_PROD_DEV "1" selects index 1 of the default tables; any other value, or an unset
        // setting, selects index 0.
        String prodDev = PreferenceStore.getSetting(null, PreferenceStore.STRING, "MODE_PROD_DEV");
        int mode = "1".equals(prodDev) ? 1 : 0;

        int dftInterval = DbSchema.GPS_INTERVALS[mode];

        AppConfig cfg = AppConfig.getInstance();
        LocationRequest newLocationRequest = LocationRequest.create();

        int interval = cfg.getIntOrDefault("gps.interval", dftInterval);
        // An interval of 0 keeps the library default interval and fastest interval; otherwise the
        // fastest is half the interval, e.g. 10000 ms gives 5000 ms.
        if (interval != 0) {
            newLocationRequest.setInterval((long) interval);
            newLocationRequest.setFastestInterval(interval / 2);
        }
        // Displacement defaults to 20 metres when gps.smallestDisplacement is not configured.
        newLocationRequest.setSmallestDisplacement((float)cfg.getIntOrDefault("gps.smallestDisplacement", 20));
        String priority = cfg.getStringOrDefault("gps.priority", null);

        // A missing or unrecognised gps.priority leaves the priority that LocationRequest.create
        // sets.
        if (priority != null) {
            if (priority.equals("PRIORITY_HIGH_ACCURACY")) {
                newLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else if (priority.equals("PRIORITY_BALANCED_POWER_ACCURACY")) {
                newLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            } else if (priority.equals("PRIORITY_LOW_POWER")) {
                newLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            } else if (priority.equals("PRIORITY_NO_POWER")) {
                newLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            }
        }

        // The comparison covers the four settings set above, so setEnabled restarts the
        // subscription only when one of them differs; the first build always counts as a change.
        boolean bHasChanged = locationRequest == null ||
                locationRequest.getInterval() != newLocationRequest.getInterval() ||
                locationRequest.getFastestInterval() != newLocationRequest.getFastestInterval() ||
                locationRequest.getSmallestDisplacement() != newLocationRequest.getSmallestDisplacement() ||
                locationRequest.getPriority() != newLocationRequest.getPriority();

        locationRequest = newLocationRequest;

        return bHasChanged;
    }

    /**
     * Called with true while already listening and with an unchanged configuration, nothing is
     * registered again. When the configuration changed, the recursive setEnabled(false)
     * unregisters, its own updateRequest returns false so it does not recurse further, and the
     * code below registers again with the new request.
     */
    public void setEnabled(boolean bEnabled) {
        boolean bHasChanged = updateRequest();
        if (bHasChanged && listening && bEnabled) {
            // goes off before going back on
            setEnabled(false);
        }

        enabled = bEnabled;
        if (enabled) {
            if( listening == false ) {
                // Without both permissions enabled is still set to true but nothing is registered,
                // so a later setEnabled(true) after permission is granted will start listening.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    listening = true;
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                    // au cas ou on a une position OK
                    requestImmediate();

                    // Listening still starts when the GPS provider is off; notification 4 is shown
                    // in that case.
                    if( !isGpsEnabled() ) {
                        NotificationHelper.showNotification(4);
                    }
                    Log.v("GPS", "isListening");
                }
            }
        } else {
            Log.v("GPS", "setEnabled(false)");
            if( listening  ) {
                fusedClient.removeLocationUpdates(locationCallback);
                listening = false;
            }
        }
    }

    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) TruckAccessMobileApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void onLocation(Location location) {
        String prodDev = PreferenceStore.getSetting(null, PreferenceStore.STRING, "MODE_PROD_DEV");
        int mode = "1".equals(prodDev) ? 1 : 0;
        int precisionMax = AppConfig.getInstance().getIntOrDefault("gps.precisionMax", DbSchema.GPS_MAX_PRECISIONS[mode]);
        // Fixes whose accuracy radius exceeds the limit are dropped, e.g. with a limit of 50 a fix
        // of 35.5 is saved and one of 80 is not.
        if (location.getAccuracy() <= (float)precisionMax) {
            LocalDbManager.getHelper().savePosition(location);
        }
    }

    public void enable() {
        setEnabled(true);
    }

    /**
     * Uses a fresh request with zero intervals and high accuracy, separate from locationRequest,
     * so the regular subscription is left as it is; immediateCallback removes it after the first
     * fixes.
     */
    public void requestImmediate() {
        LocationRequest request = new LocationRequest();

        request.setInterval(0L);
        request.setFastestInterval(0L);

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedClient.requestLocationUpdates(request, immediateCallback, Looper.getMainLooper());
        }
    }
}
