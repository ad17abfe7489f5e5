// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location),
// which needs the device's Play services: this host has none. It holds what
// FusedLocationProviderClient passes on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private float smallestDisplacement = 0f;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        // A negative value is kept here, where Play services throws IllegalArgumentException.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        // Any int is kept here; Play services rejects a priority other than its four constants.
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    /** The LocationManager provider that serves this priority; a provider the device lacks gives GPS. */
    String getProvider(android.location.LocationManager manager) {
        String provider;
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                provider = android.location.LocationManager.GPS_PROVIDER;
                break;
            case PRIORITY_NO_POWER:
                provider = android.location.LocationManager.PASSIVE_PROVIDER;
                break;
            default:
                provider = android.location.LocationManager.NETWORK_PROVIDER;
                break;
        }
        return manager.getAllProviders().contains(provider) ? provider : android.location.LocationManager.GPS_PROVIDER;
    }
}
