package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class DailyReadingsActivityTest extends MenuTestSupport
{
    @Test
    public void todaysReadingsOpenInTheBiblePlayer() throws Exception
    {
        DailyReadingsActivity activity = Screens.open(DailyReadingsActivity.class, null);
        ListView list = activity.findViewById(R.id.daily_readings_list_view);

        MainLooper.waitFor(() -> list.getAdapter() != null);
        LocalDate today = LocalDate.now();
        // The feed request must carry today's ISO date in its query, for example
        // "date=2024-01-01".
        assertEquals("date=" + today, StubServerRule.lastRequest("/feeds/daily-readings.xml").get("query"));
        // Day of year minus one is tested for parity. For 1 January this gives 0, which is even,
        // so 2 items are expected with "Genesis 1:1-5" first; 2 January gives 1, so a single item,
        // "Genesis 1:6-8", is expected.
        boolean evenDay = (today.getDayOfYear() - 1) % 2 == 0;
        assertEquals(evenDay ? 2 : 1, list.getAdapter().getCount());
        FeedItem first = (FeedItem) list.getAdapter().getItem(0);
        assertEquals(evenDay ? "Genesis 1:1-5" : "Genesis 1:6-8", first.getName());

        // Clicking the first item starts MainActivity with action "newPosition" and a
        // "positionStart" extra.
        list.performItemClick(null, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("newPosition", intent.getAction());
        assertNotNull(intent.getParcelableExtra("positionStart"));
    }
}
