/*
 * Tells listeners that the sermon list changed, both through a local broadcast and through the
 * callbacks registered with the EventNotifier base.
 */
package com.jalrafen.audiobible.data.sermon;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * The notification sends an extra-free local broadcast first, then calls the registered event
 * syncs.
 */
public class SermonsManagerNotifier extends EventNotifier<SermonsManager.SermonsManagerEventSync>
{
    public void notifySermonsUpdated()
    {
        // Receivers register for the SERMONS_UPDATED action string defined on the sync interface.
        Intent intent = new Intent(SermonsManager.SermonsManagerEventSync.SERMONS_UPDATED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(SermonsManager.SermonsManagerEventSync::onSermonsUpdated);
    }
}
