package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FCM's RemoteMessage (com.google.firebase:firebase-messaging): a push message made
 * from the extras FirebaseMessagingService was started with. Its data payload is every string extra
 * except FCM's own keys ("from", "collapse_key", "google.*", "gcm.*").
 */
public final class RemoteMessage {

    private final Bundle _bundle;
    private Map<String, String> _data;

    public RemoteMessage(Bundle bundle) {
        _bundle = bundle != null ? bundle : new Bundle();
    }

    public synchronized Map<String, String> getData() {
        if (_data == null) {
            Map<String, String> data = new HashMap<>();
            for (String key : _bundle.keySet()) {
                Object value = _bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                        && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
            _data = Collections.unmodifiableMap(data);
        }
        return _data;
    }
}
