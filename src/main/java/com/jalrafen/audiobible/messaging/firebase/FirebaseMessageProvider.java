/*
 * Wraps Firebase Cloud Messaging as a message provider, and refuses construction with
 * MessageProviderException unless Google Play services report success. _initialize registers a
 * local broadcast receiver for the "firebaseTokenRefreshed" action, logs the Firebase ID and
 * token, reports initialization, and then passes on the token if one is present. Token changes
 * reach the base class through notifyProviderDeviceTokenRefreshed, either from OnTokenUpdated or
 * from that receiver, while incoming messages go through notifyProviderMessageReceived. shutdown
 * unregisters the receiver, so a later _initialize can register it again.
 */
package com.jalrafen.audiobible.messaging.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public class FirebaseMessageProvider extends FSMessageProvider
{
    /**
     * Null means no receiver is registered; _initialize and shutdown both test it, so repeated
     * calls neither register twice nor unregister twice.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;

    public FirebaseMessageProvider() throws MessageProviderException
    {
        int availabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BibleApplication.getContext());
        // Any result other than SUCCESS, for example missing or outdated Play services, counts as
        // unavailable.
        boolean isGooglePlayAvailable = (availabilityResult == ConnectionResult.SUCCESS);
        if (!isGooglePlayAvailable)
        {
            throw new MessageProviderException("FCM not supported on this device.");
        }

        // The inherited _instance is set only after the check passes, so a rejected construction
        // never assigns it.
        _instance = this;
    }

    @Override
    protected boolean _initialize()
    {
        if (_localBroadcastReceiver == null)
        {
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    _localBroadcastReceiver,
                    new IntentFilter("firebaseTokenRefreshed"));
        }

        String firebaseId = FirebaseInstanceId.getInstance().getId();
        getLogger().info("Firebase ID = " + firebaseId);

        String regId = FirebaseInstanceId.getInstance().getToken();
        getLogger().info("Firebase Token = " + regId);

        // Initialization is reported before any token notification, so that order holds on every
        // startup.
        notifyProviderInitialized();

        // When the application starts up the token may be null.
        // Don't call "notifyProviderDeviceTokenRefreshed" with a null or empty value.
        if ((regId != null) && !regId.isEmpty())
        {
            // This startup path passes false, while OnTokenUpdated and the broadcast receiver pass
            // true.
            notifyProviderDeviceTokenRefreshed(regId, false);
        }

        return true;
    }

    @Override
    public void shutdown()
    {
        // Shutdown does nothing when the receiver was never registered or was already removed.
        if (_localBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }
    }

    @Override
    public void applicationEnteredForeground()
    {
        // No-op
    }

    @Override
    public void applicationEnteredBackground()
    {
        // No-op
    }

    @Override
    public void onMessage(Map<String, String> data)
    {
        getLogger().debug("onMessage called");

        notifyProviderMessageReceived(data);
    }

    @Override
    public void OnRegistrationError(String errorId)
    {
        getLogger().error("Device messaging token registration error : " + errorId);
    }

    @Override
    public void OnTokenUpdated(String token)
    {
        notifyProviderDeviceTokenRefreshed(token, true);
    }

    @Override
    public String getToken()
    {
        // The token is read fresh on each call and may be null early in startup.
        return FirebaseInstanceId.getInstance().getToken();
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("firebaseTokenRefreshed".equals(intentAction))
            {
                // This extra is the value passed on below, and regId is only logged.
                String pushNotificationsProperty = intent.getStringExtra("firebaseTokenProperty");

                String firebaseId = FirebaseInstanceId.getInstance().getId();
                getLogger().info("Firebase ID = " + firebaseId);

                String regId = FirebaseInstanceId.getInstance().getToken();
                getLogger().info("Firebase Token = " + regId);

                // The notification runs on a new thread, so onReceive returns without waiting for
                // listeners.
                new Thread(() -> notifyProviderDeviceTokenRefreshed(pushNotificationsProperty, true)).start();
            }
        }
    }
}
