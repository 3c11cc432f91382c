/*
 * Announces login-state changes to two kinds of listener. Receivers on the app's
 * LocalBroadcastManager are matched by the action constants on LoginManagerHelper.LoginEventSync.
 * Event syncs are reached through the inherited notifyEvent.
 */
package com.jalrafen.audiobible.login;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

import java.util.List;

/**
 * Login, logout and organization changes send a local broadcast first (login and logout carry the
 * email address), then call the registered event syncs. Registered items reach the event syncs
 * only.
 */
public class LoginStatusNotifier extends EventNotifier<LoginManagerHelper.LoginEventSync>
{
    public void notifyUserLogin(final String emailAddress)
    {
        Intent intent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_IN);
        // Receivers read the address under LOGIN_EVENT_EMAIL_FIELD, and the lambda below hands the
        // same value to each sync.
        intent.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(eventSync -> eventSync.onUserLogin(emailAddress));
    }

    public void notifyUserLogout(final String emailAddress)
    {
        Intent intent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_OUT);
        intent.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(eventSync -> eventSync.onUserLogout(emailAddress));
    }

    public void notifyOrganizationUpdated()
    {
        Intent intent = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_ORG_UPDATED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        // Each sync's OrganizationUpdated runs with no arguments, matching the broadcast, which
        // carries no extra.
        notifyEvent(LoginManagerHelper.LoginEventSync::OrganizationUpdated);
    }

    public void notifyDeviceItemsRegistered(final List<RegisteredItem> items)
    {
        // Every sync receives the same list object, so a change one sync makes to it is visible to
        // others.
        notifyEvent(eventSync -> eventSync.onDeviceItemsRegistered(items));
    }

    public void notifyItemsRegistered(final List<RegisteredItem> items)
    {
        notifyEvent(eventSync -> eventSync.onItemsRegistered(items));
    }
}
