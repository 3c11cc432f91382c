package com.jalrafen.audiobible.messaging.firebase;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Receives the app's pushes from Firebase Cloud Messaging. A new device token is announced with the
 * local "firebaseTokenRefreshed" broadcast (extra "firebaseTokenProperty"), which
 * FirebaseMessageProvider listens for. A message goes to the current provider and is shown as a
 * notification that opens the app on it.
 */
public class FSFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        Intent intent = new Intent("firebaseTokenRefreshed");
        intent.putExtra("firebaseTokenProperty", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        HashMap<String, String> data = new HashMap<>(remoteMessage.getData());

        FSMessageProvider provider = FSMessageProvider.getProvider();
        if (provider != null)
        {
            provider.onMessage(data);
        }

        FSMessageProvider.sendNotification(this, data);
    }
}
