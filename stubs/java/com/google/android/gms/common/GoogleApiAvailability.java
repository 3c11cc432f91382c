package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (com.google.android.gms:play-services-base).
 * The Play services this app talks to are the stand-ins in stubs/ (Firebase, Cast), which are
 * always present, so the check needs only a context to answer SUCCESS.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
