// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location),
// which needs the device's Play services: this host has none.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Abstract here; in Play services it has an empty default body, beside onLocationAvailability.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
