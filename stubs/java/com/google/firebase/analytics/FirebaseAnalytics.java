package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which uploads to
 * Google's servers. This one keeps the user id and user properties in memory and records each
 * event in the Android log under the tag "FirebaseAnalytics", as
 * "event <name> {<params>} user=<id> properties={<user properties>}", the params and properties in
 * sorted key=value form.
 */
public final class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";

    public static class Param {
        public static final String EXTEND_SESSION = "extend_session";
    }

    private static FirebaseAnalytics _instance;

    private final java.util.Map<String, String> _userProperties = new java.util.TreeMap<>();
    private String _userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (_instance == null) {
            _instance = new FirebaseAnalytics();
        }
        return _instance;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            _userProperties.remove(name);
        } else {
            _userProperties.put(name, value);
        }
        Log.i(LOG_TAG, "user property " + name + "=" + value);
    }

    public synchronized void setUserId(String id) {
        _userId = id;
        Log.i(LOG_TAG, "user id " + id);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty() || name.length() > 40 || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            Log.e(LOG_TAG, "invalid event name: " + name);
            return;
        }
        StringBuilder text = new StringBuilder("event ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : new java.util.TreeSet<>(params.keySet())) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        text.append('}');
        if (_userId != null) {
            text.append(" user=").append(_userId);
        }
        if (!_userProperties.isEmpty()) {
            text.append(" properties=").append(_userProperties);
        }
        Log.i(LOG_TAG, text.toString());
    }
}
