/*
 * Starts the app on a television and checks that it lands on TvMainActivity, then drives the
 * home's schedule categories, its search section and its Bible button, checking which activity
 * each one asks for and with what extras. tearDown stops the app after each test. The schedule
 * test calls the fragment's click handler directly, while the search and Bible tests press views.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.leanback.widget.ObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.TvCastTestSupport;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.fragment.TVSchedulesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMainActivityTest
{
    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    /**
     * The assertion message names the class actually shown, so a start on the wrong screen says
     * which one it was.
     */
    private static TvMainActivity startOnTv() throws Exception
    {
        Activity screen = TvCastTestSupport.startOnTv();
        assertTrue("the TV starts on " + screen.getClass().getSimpleName(), screen instanceof TvMainActivity);
        return (TvMainActivity) screen;
    }

    @Test
    public void aTvStartsOnTheTvHomeWhoseScheduleCategoriesOpenTheirSchedule() throws Exception
    {
        TvMainActivity home = startOnTv();

        TVSchedulesFragment schedules = (TVSchedulesFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.tv_main_fragment_container);
        // The categories load asynchronously; the wait ends only once exactly two are in the
        // adapter.
        waitFor("the schedule categories", () -> schedules.getAdapter() != null && schedules.getAdapter().size() == 2);
        ObjectAdapter categories = schedules.getAdapter();
        assertEquals("Sunday services", ((FeedItem) categories.get(0)).getName());
        assertEquals("Radio", ((FeedItem) categories.get(1)).getName());

        // The fragment's click handler is called directly with the first category; it needs only
        // the item, so the viewholder and row arguments are null.
        schedules.onItemClicked(null, categories.get(0), null, null);

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(TvScheduleActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent carries the clicked category, whose URL is that category's schedule
        // feed.
        FeedItem category = opened.getParcelableExtra(TvScheduleActivity.SCHEDULE_CATEGORY);
        assertEquals("https://content.vendor.example/feeds/schedules/sunday.xml", category.getURL());
    }

    @Test
    public void theSearchSectionFindsASeries() throws Exception
    {
        startOnTv();
        View search = TvCastTestSupport.showSection(R.id.tv_main_search_button);
        RecyclerView results = search.findViewById(R.id.recycler_view);

        ((EditText) search.findViewById(R.id.edit_text)).setText("psalms");
        // Typing into the search field is what sets off the search; the wait ends when exactly one
        // result row is shown.
        waitFor("the results", () -> results.getChildCount() == 1);

        results.getChildAt(0).performClick();
        // The default of -1 makes a missing series id fail the assertion instead of matching; 102
        // is the id the single result is expected to open.
        assertEquals(102, Screens.waitForStart(OnDemandSeriesActivity.class).getIntExtra(OnDemandSeriesActivity.ON_DEMAND_SERIES_ID, -1));
    }

    @Test
    public void theBibleAsksForTheAudioPurchaseWhileNoBibleAudioIsOwned() throws Exception
    {
        TvMainActivity home = startOnTv();

        // The Bible button asks for the purchase screen, and the extra puts it in MODE_TEXT.
        home.findViewById(R.id.tv_main_bible_button).performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(TvBiblePurchaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(TvBiblePurchaseActivity.MODE_TEXT, opened.getStringExtra(TvBiblePurchaseActivity.ARGS_MODE));
    }
}
