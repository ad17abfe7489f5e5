// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which needs
// the device's Play services: this host has none. Only the status codes the app tests.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
