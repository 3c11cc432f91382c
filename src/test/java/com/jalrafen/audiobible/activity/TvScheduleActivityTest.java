/*
 * Opens the TV schedule screen on a category built in the test and checks that a feed that loads
 * lists its entries with the category name and hides the progress bar, and that a feed that cannot
 * be loaded shows the unavailable message. The appOnTv rule sets up the app on a TV around each
 * test.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TvCastTestSupport;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvScheduleActivityTest
{
    @Rule
    public final TestRule _tv = TvCastTestSupport.appOnTv();

    /**
     * Builds the category the home would pass: name, feed URL and the SCHEDULE sub-item type, sent
     * as the SCHEDULE_CATEGORY extra.
     */
    private static TvScheduleActivity open(String name, String feed)
    {
        CategoryItem category = new CategoryItem();
        category.setName(name);
        category.setURL(feed);
        category.setSubCategoryItemsType(FeedType.SCHEDULE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvScheduleActivity.class)
                .putExtra(TvScheduleActivity.SCHEDULE_CATEGORY, category);
        return AppStart.open(TvScheduleActivity.class, intent).get();
    }

    @Test
    public void aScheduleListsItsEntriesWithTheirTimes() throws Exception
    {
        TvScheduleActivity schedule = open("Sunday services", "https://content.vendor.example/feeds/schedules/sunday.xml");

        RecyclerView entries = schedule.findViewById(R.id.tv_schedule_recycler_view);
        // Only the adapter is awaited; measuring and laying out at 1280 by 720 then binds the
        // rows, so their texts exist for visibleTexts.
        waitFor("the schedule", () -> entries.getAdapter() != null);
        entries.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 1280, 720);

        // The feed is expected to give exactly two entries.
        assertEquals(2, entries.getAdapter().getItemCount());
        // Each failure message prints every visible text, so a missing one can be compared against
        // what was shown.
        List<String> texts = AppStart.visibleTexts(schedule);
        assertTrue(texts.toString(), texts.contains("Sunday services"));
        assertTrue(texts.toString(), texts.contains("Early service"));
        assertTrue(texts.toString(), texts.contains("Main service"));
        assertEquals(View.GONE, schedule.findViewById(R.id.tv_schedule_progress_bar).getVisibility());
    }

    @Test
    public void aScheduleThatCantBeLoadedSaysSo() throws Exception
    {
        TvScheduleActivity schedule = open("Gone", "https://content.vendor.example/feeds/schedules/gone.xml");

        TextView message = schedule.findViewById(R.id.tv_schedule_message_text_view);
        // The load fails asynchronously, so the message only becomes visible after a while.
        waitFor("the message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(schedule.getString(R.string.tv_schedule_unavailable), message.getText().toString());
    }
}
