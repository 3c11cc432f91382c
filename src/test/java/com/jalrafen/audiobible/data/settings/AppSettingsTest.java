/*
 * Checks AppSettings as it stands after the test application has started. It covers the update
 * flags worked out from the stored build and the installed build, and the values read from
 * configuration, including the defaults returned for keys that have no value.
 */
package com.jalrafen.audiobible.data.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
    @Test
    public void anUpdateIsSeenOnceUntilTheNewBuildIsStored()
    {
        // The application started with no stored build, so the installed one (1) counts as new.
        assertTrue(AppSettings.getBoolean(AppSettings.APP_UPDATED));
        assertEquals(0, AppSettings.getInt(AppSettings.PREVIOUS_BUILD, -1));
        assertEquals(1, AppSettings.getInt(AppSettings.CURRENT_BUILD, -1));
        assertEquals("1.0", AppSettings.getString(AppSettings.CURRENT_VERSION));

        // The next start finds the same build stored.
        AppSettings.initialize();

        assertFalse(AppSettings.getBoolean(AppSettings.APP_UPDATED));
        assertEquals(1, AppSettings.getInt(AppSettings.PREVIOUS_BUILD, -1));
    }

    @Test
    public void keysReadTheirConfigurationValuesAndUnknownKeysTheDefaults()
    {
        assertEquals("com.jalrafen.audiobible.messaging.firebase.FirebaseMessageProvider", AppSettings.getString(AppSettings.MESSAGING_PROVIDER_CLASS));
        assertArrayEquals(new int[] { 0 }, AppSettings.getIntArray(AppSettings.FREE_BOOKS));
        assertEquals(2, AppSettings.getInt(AppSettings.LIVE_STREAM_TIMEOUT, 5));
        assertFalse(AppSettings.getBoolean(AppSettings.LOGIN_REQUIRE_TO_USE_APP));

        // An unknown key gives the caller's default for an int (7 here) and an empty string for a
        // string.
        assertEquals(7, AppSettings.getInt("noSuchSetting", 7));
        assertEquals("", AppSettings.getString("noSuchSetting"));
        // CURRENT_BUILD holds an int, so reading it as a string array yields an empty array
        // instead of throwing.
        assertEquals(0, AppSettings.getStringArray(AppSettings.CURRENT_BUILD).length);
    }
}
