package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (com.google.android.gms:play-services-base): the code
 * and message of a failed Play services call.
 */
public final class Status {

    private final String _statusMessage;

    public Status(int statusCode, String statusMessage) {
        _statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
