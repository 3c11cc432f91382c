package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base):
 * the result codes GoogleApiAvailability answers with.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
