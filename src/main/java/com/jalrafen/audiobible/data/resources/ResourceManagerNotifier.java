/*
 * Reports the resource manager's two load stages, start and finish, to both kinds of listener:
 * those that receive intents and those registered as event syncs.
 */
package com.jalrafen.audiobible.data.resources;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Each notification sends an extra-free local broadcast first, then calls the registered event
 * syncs.
 */
public class ResourceManagerNotifier extends EventNotifier<ResourceManager.ResourceManagerEventSync>
{
    public void notifyResourcesLoading()
    {
        Intent intent = new Intent(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADING);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        // Runs onLoading on each sync that the EventNotifier base holds. That base decides how and
        // on which thread the call is made.
        notifyEvent(ResourceManager.ResourceManagerEventSync::onLoading);
    }

    public void notifyResourcesLoaded()
    {
        Intent intent = new Intent(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(ResourceManager.ResourceManagerEventSync::onLoaded);
    }
}
