// Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location),
// which needs the device's Play services: this host has none. The settings suit a request when
// android.location.LocationManager has its provider enabled; otherwise the resolution is the
// system's location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.requests) {
            if (!locationManager.isProviderEnabled(locationRequest.getProvider(locationManager))) {
                // Only RESOLUTION_REQUIRED arises here; Play services reports
                // SETTINGS_CHANGE_UNAVAILABLE when no settings change can satisfy the request.
                return new Task<>(null, new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        "RESOLUTION_REQUIRED", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            }
        }
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
