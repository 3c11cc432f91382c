/*
 * Announces network availability changes in two ways. Receivers on the app's LocalBroadcastManager
 * are matched on the action constants of NetworkManager.NetworkManagerEventSync. Event syncs are
 * called through the inherited notifyEvent.
 */
package com.jalrafen.audiobible.network;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Each notification sends a local broadcast first, then calls the registered event syncs.
 */
public class NetworkNotifier extends EventNotifier<NetworkManager.NetworkManagerEventSync>
{
    public void notifyNetworkAvailable(final int networkType)
    {
        Intent intent = new Intent(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE);
        // The network type goes as an int extra under NETWORK_AVAILABLE_TYPE_FIELD and is passed
        // unchanged to each sync.
        intent.putExtra(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE_TYPE_FIELD, networkType);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(eventSync -> eventSync.onNetworkAvailable(networkType));
    }

    public void notifyNetworkNotAvailable()
    {
        // No extra is attached; losing the network carries no type.
        Intent intent = new Intent(NetworkManager.NetworkManagerEventSync.NETWORK_NOT_AVAILABLE);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(NetworkManager.NetworkManagerEventSync::onNetworkNotAvailable);
    }
}
