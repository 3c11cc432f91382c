/*
 * Checks that writes through UserSettings announce themselves as local broadcasts carrying the
 * changed key or the new language. Choosing a new app language also records the previous locale
 * and clears the Bible set recommended for the old language. initialize moves legacy keys out of
 * the default shared preferences. Receivers append each intent to _received, and MainLooper.idle
 * runs before any assertion because LocalBroadcastManager delivers on the main looper.
 */
package com.jalrafen.audiobible.data.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest
{
    /**
     * Filled by every receiver that listen registers; JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<Intent> _received = new ArrayList<>();

    private void listen(String action)
    {
        // Each call registers a new receiver that is never removed, so a second call for the same
        // action would record every broadcast twice.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                _received.add(intent);
            }
        }, new IntentFilter(action));
    }

    @Test
    public void changingASettingBroadcastsItsKey()
    {
        listen(UserSettings.ACTION_USER_SETTINGS_CHANGED);

        UserSettings.setBoolean(UserSettings.MULTI_COLUMN_ENABLED, true);
        MainLooper.idle();

        assertTrue(UserSettings.getBoolean(UserSettings.MULTI_COLUMN_ENABLED));
        assertEquals(1, _received.size());
        assertEquals(UserSettings.MULTI_COLUMN_ENABLED, _received.get(0).getStringExtra(UserSettings.USER_SETTINGS_CHANGED_SETTING));
    }

    @Test
    public void newAppLanguageIsBroadcastAndForgetsThePerLanguageBibleChoices()
    {
        // Both the first locale and the recommendation are set before listening, so only the
        // switch to "es" is counted.
        UserSettings.setPreferredLocale(Locale.forLanguageTag("en"));
        UserSettings.setRecommendedBibleSetForAppLanguage("kjv");
        listen(UserSettings.APP_LANGUAGE_CHANGED);

        UserSettings.setPreferredLocale(Locale.forLanguageTag("es"));
        MainLooper.idle();

        assertEquals(1, _received.size());
        assertEquals("es", _received.get(0).getStringExtra(UserSettings.NEW_APP_LANGUAGE));
        assertEquals("en", UserSettings.getPreviousLocale().toLanguageTag());
        // The recommendation made for "en" is cleared once the language changes.
        assertEquals("", UserSettings.getRecommendedBibleSetForAppLanguage());

        // Choosing the same language again changes nothing.
        UserSettings.setRecommendedBibleSetForAppLanguage("rvr");
        // Setting "es" again sends no broadcast and leaves "rvr" in place, so only a real change
        // clears the per-language choice.
        UserSettings.setPreferredLocale(Locale.forLanguageTag("es"));
        MainLooper.idle();
        assertEquals(1, _received.size());
        assertEquals("rvr", UserSettings.getRecommendedBibleSetForAppLanguage());
    }

    @Test
    public void legacySettingsAreMovedOutOfTheDefaultPreferences()
    {
        // commit writes synchronously, so initialize sees the legacy values.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("multicolumn", true)
                .putString("currentBiblePosition", "2,3,4")
                .commit();

        UserSettings.initialize();

        // The old "multicolumn" value is carried over to the new key.
        assertTrue(UserSettings.getBoolean(UserSettings.MULTI_COLUMN_ENABLED));
        // The migrated key is removed from the default preferences.
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("currentBiblePosition", null));
    }
}
