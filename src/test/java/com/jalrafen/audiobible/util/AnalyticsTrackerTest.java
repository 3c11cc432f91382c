/*
 * Checks the events AnalyticsTracker records by reading the lines logged under the
 * FirebaseAnalytics tag, which Robolectric's ShadowLog captures.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest
{
    /**
     * Keeps overwriting with each match, so it returns the most recent event line, or null when
     * none was logged.
     */
    private static String lastEvent()
    {
        String last = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics"))
        {
            if (log.msg.startsWith("event "))
            {
                last = log.msg;
            }
        }
        return last;
    }

    @Test
    public void anEventIsRecordedUnderItsCategoryWithUnknownForAMissingActionOrLabel()
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "", null, 3);

        String event = lastEvent();
        // The space in the category becomes an underscore in the event name, and both the empty
        // action and the null label are recorded as unknown.
        assertTrue(event, event.startsWith("event available_bibles {action=unknown, "));
        assertTrue(event, event.contains("label=unknown, value=3}"));
    }

    @Test
    public void extraParametersAreAddedAndReplaceTheDefaults()
    {
        Bundle extras = new Bundle();
        extras.putString("bible_id", "KJV");
        extras.putString("label", "Genesis 1");

        AnalyticsTracker.Tracker().sendEventWithCategory("bible", "playing", "chapter", 1, extras);

        String event = lastEvent();
        // An extras key matching a default, like label, replaces the value given in the call.
        assertTrue(event, event.contains("bible_id=KJV"));
        assertTrue(event, event.contains("label=Genesis 1"));
    }
}
