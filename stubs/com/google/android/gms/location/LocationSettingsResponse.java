// Stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services
// location), which needs the device's Play services: this host has none. The app reads nothing
// from it: its arrival means the settings suit every request.
package com.google.android.gms.location;

/**
 * Lacks getLocationSettingsStates, which Play services offers.
 */
public class LocationSettingsResponse {
}
