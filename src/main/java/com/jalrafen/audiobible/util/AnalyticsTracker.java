/*
 * Wraps Firebase Analytics behind one lazily created instance that every event goes through.
 * Tracker() builds the instance on first use. On each call it also re-applies the logged-in client
 * ID, so events are tied to whoever is signed in at that moment. Each event call builds a Bundle
 * of action, label, value and locale, and marks the session as extended while the app is in the
 * background. It then refreshes the Language user property and logs the event under the category
 * name, with spaces turned into underscores.
 */
package com.jalrafen.audiobible.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class AnalyticsTracker
{
    private final FirebaseAnalytics _firebaseAnalytics;

    /**
     * Shared instance, created on first call to Tracker() and guarded by that method's
     * synchronization.
     */
    private static AnalyticsTracker _analyticsTracker;

    private AnalyticsTracker()
    {
        _firebaseAnalytics = FirebaseAnalytics.getInstance(BibleApplication.getApplication());
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances.
     */
    public static synchronized AnalyticsTracker Tracker()
    {
        if (_analyticsTracker == null) _analyticsTracker = new AnalyticsTracker();

        // if we're logged in, set our logged in client ID to associate with the analytics
        if (LoginManager.manager() != null && LoginManager.manager().isLoggedIn())
        {
            _analyticsTracker.setUser(LoginManager.manager().getUserSession().getClientID());
        }

        return _analyticsTracker;
    }

    /**
     * Also refreshes the Language property so it follows the current default locale, as each event
     * method does.
     */
    public void setUser(String clientID)
    {
        _firebaseAnalytics.setUserProperty("Language", Locale.getDefault().toLanguageTag());
        _firebaseAnalytics.setUserId(clientID);
    }

    public void setScreenName(String name)
    {
        _firebaseAnalytics.setUserProperty("Language", Locale.getDefault().toLanguageTag());
    }

    public void sendEventWithCategory(String category, String action, String label, long value)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        bundle.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        bundle.putLong("value", value);
        bundle.putString("app_language", Locale.getDefault().toLanguageTag());

        // Events fired while the app is in the background carry EXTEND_SESSION set to 1 for
        // Firebase session handling.
        if (BibleApplication.isInBackground()) bundle.putLong(FirebaseAnalytics.Param.EXTEND_SESSION, 1L);

        _firebaseAnalytics.setUserProperty("Language", Locale.getDefault().toLanguageTag());
        // Firebase event names allow only letters, digits and underscores, so a category such as
        // "Audio Player" is logged as "Audio_Player"; a null category throws here.
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), bundle);
    }

    public void sendEventWithCategory(String category, String action, String label, long value, Bundle moreParams)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        bundle.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        bundle.putLong("value", value);
        bundle.putString("app_language", Locale.getDefault().toLanguageTag());

        if (BibleApplication.isInBackground()) bundle.putLong(FirebaseAnalytics.Param.EXTEND_SESSION, 1L);
        // Extra parameters are merged last, so a key in moreParams such as "label" replaces the
        // value set above; null or empty bundles are skipped.
        if (moreParams != null && !moreParams.isEmpty()) bundle.putAll(moreParams);

        _firebaseAnalytics.setUserProperty("Language", Locale.getDefault().toLanguageTag());
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), bundle);
    }
}
