/*
 * Requests an immediate sync whenever it receives a broadcast, except Wi-Fi network state changes
 * that arrive while Wi-Fi is not fully enabled.
 */
package calnevio.truckaccess.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;

public class SynchronizeNowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("SYNC_NOW_RECEIVER", intent.getAction());

        // For a Wi-Fi state change only WIFI_STATE_ENABLED falls through to the sync request;
        // enabling, disabling, disabled and unknown states return without syncing. Every other
        // action syncs unconditionally.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The adapter state is read from WifiManager, not from the intent extras.
            switch (wifi.getWifiState()) {
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.v("SYNC_NOW_RECEIVER", "WIFI_STATE_ENABLING");
                    return;
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.v("SYNC_NOW_RECEIVER", "WIFI_STATE_ENABLED");
                    /* pass through */
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.w("SYNC_NOW_RECEIVER", "WIFI_STATE_DISABLING");
                    return;
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.w("SYNC_NOW_RECEIVER", "WIFI_STATE_DISABLED");
                    return;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Log.w("SYNC_NOW_RECEIVER", "WIFI_STATE_UNKNOWN");
                    return;
            }

        }

        // The application context is passed rather than the receiver's context.
        TruckAccessService.requestSync(TruckAccessMobileApplication.getAppContext());
    }
}
