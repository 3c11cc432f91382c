package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base (com.google.firebase:firebase-messaging).
 * There is no FCM connection here: whoever delivers a push starts the app's subclass with an
 * Intent, as FCM does. Action "com.google.firebase.MESSAGING_EVENT" carries the message's data as
 * string extras and reaches onMessageReceived; action "com.google.firebase.messaging.NEW_TOKEN"
 * carries extra "token" and reaches onNewToken. Each intent is handled on a worker thread, one at a
 * time, and the service stops itself when the last one is done.
 */
public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final java.util.concurrent.ExecutorService _executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        _executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        _executor.shutdown();
        super.onDestroy();
    }
}
