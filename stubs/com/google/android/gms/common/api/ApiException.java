// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services), which needs
// the device's Play services: this host has none.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * Built from a code and a message here; Play services builds it from a Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
