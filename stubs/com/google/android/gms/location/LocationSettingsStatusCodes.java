// Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes (Google Play services
// location), which needs the device's Play services: this host has none.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
