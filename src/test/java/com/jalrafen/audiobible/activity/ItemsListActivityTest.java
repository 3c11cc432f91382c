/*
 * Robolectric tests that open the items list screen on feeds of several types and styles, then
 * read row texts or click rows to check which fragment or screen comes next. open builds the
 * intent from the feed name, type and style, and always asks for readability. shown reads the
 * fragment in the container, and rows waits until that fragment's list has items, then lays the
 * list out so its children exist. texts and row search those laid-out children by view id. A click
 * that leaves the screen is read back as the shadow activity's next started intent.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.fragment.CardListFragment;
import com.jalrafen.audiobible.fragment.ItemsListCategoriesFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;
import com.jalrafen.audiobible.fragment.StackedItemsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemsListActivityTest extends MenuTestSupport
{
    /**
     * Base that every feed file name is appended to; the schedule test also expects it as the
     * prefix of the scheduleFeed extra.
     */
    private static final String FEEDS = "https://content.vendor.example/feeds/";

    /**
     * style may be "" or null for the default look, or "Stacked"; the readability flag set here is
     * what the news test expects to reach the web screen as useReadability.
     */
    private static ItemsListActivity open(String feed, FeedType type, String style)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemsListActivity.class);
        intent.putExtra("feed", FEEDS + feed);
        intent.putExtra("title", "Feed");
        intent.putExtra("type", type);
        intent.putExtra("style", style);
        intent.putExtra("readability", true);
        return Screens.open(ItemsListActivity.class, intent);
    }

    private static CardListFragment shown(ItemsListActivity activity)
    {
        // The container is read afresh on each call because a category click replaces the grid
        // with an item list in the same container.
        return (CardListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The rows of the list on top, once its feed has arrived. */
    private static RecyclerView rows(ItemsListActivity activity)
    {
        // Feeds arrive asynchronously, so this polls until the adapter has at least one item; a
        // feed that yields no items would keep it waiting.
        MainLooper.waitFor(() -> {
            RecyclerView list = shown(activity).getRecyclerView();
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = shown(activity).getRecyclerView();
        // A RecyclerView has no child views until it is measured and laid out, so texts and row
        // would find nothing; the 20000 pixel height leaves room for every row of these small
        // feeds to be bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Texts come back in child order, which is the on-screen order; children without a view of
     * that id, such as section headers, are skipped.
     */
    private static List<String> texts(RecyclerView list, int id)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null)
            {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Returns the whole row rather than the TextView, so a click reaches the row's own listener;
     * throws when no child's text matches exactly.
     */
    private static View row(RecyclerView list, int id, String text)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText()))
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aNewsFeedShowsItsArticlesAndOpensOneInTheWebScreen()
    {
        ItemsListActivity activity = open("news.xml", FeedType.NEWS, "");
        RecyclerView list = rows(activity);

        assertTrue(shown(activity) instanceof ItemsListFragment);
        assertEquals(List.of("Summer camp registration is open", "New evening service"), texts(list, R.id.items_list_item_card_title_text_view));
        assertEquals("Sign up for the summer camp by June 1.", texts(list, R.id.items_list_item_card_description_text_view).get(0));
        // Only checks that a date is shown, not its wording.
        assertFalse(texts(list, R.id.items_list_item_card_pub_date_text_view).get(0).isEmpty());

        // The first row is the camp article, so its link must reach the web screen as the url
        // extra.
        list.getChildAt(0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://content.vendor.example/news/summer-camp.html", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("useReadability", false));
    }

    @Test
    public void anAudioFeedItemOpensThePlayerWithItsEnclosure()
    {
        ItemsListActivity activity = open("audio.xml", FeedType.MEDIA_AUDIO, "");
        RecyclerView list = rows(activity);

        // The row is found by title, so the order of items in the audio feed does not matter.
        row(list, R.id.items_list_item_card_title_text_view, "Evening message").performClick();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        MediaItem item = player.getParcelableExtra("mediaItem");
        assertEquals(MediaItem.MediaType.AUDIO, item.getType());
        assertEquals("https://content.vendor.example/media/evening-message.wav", item.getURL());
        assertEquals("https://content.vendor.example/media/live-1.wav", item.getPrerollURL());
        assertEquals("Sunday evening message.", item.getSummary());
        // The player gets the item's title as the startTimeKey extra.
        assertEquals("Evening message", player.getStringExtra("startTimeKey"));
    }

    @Test
    public void aCategoryOpensItsFeedAndAVideoThereOpensThePlayer()
    {
        ItemsListActivity activity = open("video-categories.xml", FeedType.MEDIA_VIDEO_CATEGORY, null);
        RecyclerView grid = rows(activity);

        assertTrue(shown(activity) instanceof ItemsListCategoriesFragment);
        View disabled = row(grid, R.id.items_list_category_card_text_view, "Events");
        // A disabled category is drawn at a quarter opacity, and performClick returns false
        // because no click listener is set on it.
        assertEquals(0.25f, disabled.getAlpha(), 0.001f);
        assertFalse(disabled.performClick());

        row(grid, R.id.items_list_category_card_text_view, "Welcome videos").performClick();
        // The fragment swap is committed on the main looper, so it is idled before the container
        // is read again.
        MainLooper.idle();
        assertTrue(shown(activity) instanceof ItemsListFragment);
        assertEquals("Welcome videos", activity.getTitle().toString());

        rows(activity).getChildAt(0).performClick();
        MediaItem item = shadowOf(activity).getNextStartedActivity().getParcelableExtra("mediaItem");
        assertEquals(MediaItem.MediaType.VIDEO, item.getType());
        assertEquals("https://content.vendor.example/media/video-welcome.vtt", item.getSubtitleFileUrl());

        // Back pops the item list and returns to a list of two items, the category grid again.
        activity.onBackPressed();
        MainLooper.idle();
        assertEquals(2, rows(activity).getAdapter().getItemCount());
    }

    @Test
    public void sectionedCategoriesOpenTheKindOfFeedEachNames()
    {
        ItemsListActivity activity = open("sections.xml", FeedType.SUB_CATEGORIES, null);
        RecyclerView grid = rows(activity);

        // Section headers and category cards share one list in this order; sectionTexts takes each
        // child's header text, or else its card text.
        assertEquals(List.of("Listen", "Messages", "Radio schedule", "Read", "News", "Store"), sectionTexts(grid));

        row(grid, R.id.items_list_category_card_text_view, "Store").performClick();
        // The Store category starts the resource store screen instead of opening a feed in place.
        assertEquals(ResourceStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(grid, R.id.items_list_category_card_text_view, "Messages").performClick();
        MainLooper.idle();
        // Messages opens in place as an item list of its two messages.
        assertEquals(List.of("Morning message", "Evening message"), texts(rows(activity), R.id.items_list_item_card_title_text_view));
    }

    /**
     * Every child must hold one of the two text views, since the text of whichever is found is
     * read without a null check.
     */
    private static List<String> sectionTexts(RecyclerView grid)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            TextView header = grid.getChildAt(i).findViewById(R.id.list_section_header_text_view);
            TextView card = grid.getChildAt(i).findViewById(R.id.items_list_category_card_text_view);
            texts.add((header != null ? header : card).getText().toString());
        }
        return texts;
    }

    @Test
    public void aScheduleCategoryOpensTheScheduleWithItsTimes()
    {
        ItemsListActivity activity = open("schedule-categories.xml", FeedType.SCHEDULE_CATEGORY, null);

        row(rows(activity), R.id.items_list_category_card_text_view, "Radio").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        // The schedule feed path is relative to the same FEEDS base.
        assertEquals(FEEDS + "schedules/radio.xml", intent.getStringExtra("scheduleFeed"));

        // The schedule screen is opened with the intent the click produced, so it receives exactly
        // those extras.
        ScheduleActivity schedule = Screens.open(ScheduleActivity.class, intent);
        assertEquals("Radio", schedule.getTitle().toString());
        CardListFragment fragment = (CardListFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The schedule fills its adapter asynchronously; the radio schedule then has three
        // entries.
        MainLooper.waitFor(() -> fragment.getAdapter() != null);
        assertEquals(3, fragment.getAdapter().getItemCount());
    }

    @Test
    public void theStackedStyleShowsCategoriesAsBanners()
    {
        // Same category feed as the grid test; only the "Stacked" style changes the fragment
        // shown.
        ItemsListActivity activity = open("video-categories.xml", FeedType.MEDIA_VIDEO_CATEGORY, "Stacked");
        RecyclerView list = rows(activity);

        assertTrue(shown(activity) instanceof StackedItemsListFragment);
        row(list, R.id.items_list_stacked_card_text_view, "Welcome videos").performClick();
        MainLooper.idle();
        assertTrue(shown(activity) instanceof ItemsListFragment);
        // Opening a stacked category stays inside this activity, so no other activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
