/*
 * Drives the fast picker from the player screen. A header button starts the picker for a result,
 * the test opens the picker with that same intent and taps grid cells, and then it hands the
 * picker's result back to the player as Android would. startApp and openMain prepare the app and
 * the player, showBible puts the player on the Bible, and tearDown stops playback. Cells are read
 * from a RecyclerView that is measured and laid out by hand. The tests cover stepping through
 * book, chapter and verse with a back step, choosing a verse range, and the remembered list tab.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.PlaybackTestSupport.assertAt;
import static com.jalrafen.audiobible.PlaybackTestSupport.openMain;
import static com.jalrafen.audiobible.PlaybackTestSupport.showBible;
import static com.jalrafen.audiobible.PlaybackTestSupport.startApp;
import static com.jalrafen.audiobible.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.PlaybackTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FastPickerActivityTest
{
    /**
     * The player shared by the helpers; each test sets it before it calls openPicker or page.
     */
    private MainActivity _main;

    @After
    public void tearDown()
    {
        PlaybackTestSupport.stop();
    }

    /** Taps a header button of the player and opens the picker that it asks for. */
    private FastPickerActivity openPicker(int headerButton)
    {
        _main.findViewById(headerButton).performClick();
        // peek leaves the request queued, so returnToPlayer can later take it with getNext and
        // pass its intent to receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(_main).peekNextStartedActivityForResult();
        assertEquals(FastPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("actionJumpPosition", request.intent.getAction());
        return open(FastPickerActivity.class, request.intent);
    }

    /** Hands the picker's answer back to the player, as Android does when the picker finishes. */
    private void returnToPlayer(FastPickerActivity picker)
    {
        // The picker must have finished itself, or no result is ready to hand back.
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(_main).getNextStartedActivityForResult();
        shadowOf(_main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static RecyclerView grid(Activity picker)
    {
        RecyclerView grid = picker.findViewById(R.id.fast_picker_grid);
        // Lays the grid out in a 1080 by 20000 pixel box so there is room for every cell. With a
        // smaller height, cells past the bottom would not be created as children, and cells or
        // tapCell would miss them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        return grid;
    }

    private static List<String> cells(Activity picker)
    {
        List<String> cells = new ArrayList<>();
        RecyclerView grid = grid(picker);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            cells.add(((TextView) grid.getChildAt(i).findViewById(R.id.fast_picker_cell_contents)).getText().toString());
        }
        return cells;
    }

    private static void tapCell(Activity picker, String text)
    {
        RecyclerView grid = grid(picker);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.fast_picker_cell_contents)).getText().toString().equals(text))
            {
                cell.performClick();
                idle();
                return;
            }
        }
        // Listing the cells that are present shows what the grid held when the tap failed.
        throw new AssertionError("no cell " + text + " in " + cells(picker));
    }

    private String page()
    {
        // Returns the HTML that was last passed to loadDataWithBaseURL on the player's WebView.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((android.webkit.WebView) _main.findViewById(R.id.player_bookview)).getLastLoadDataWithBaseURL();
        return page.data;
    }

    @Test
    public void picksABookThenAChapterThenAVerse() throws Exception
    {
        startApp(false);
        _main = openMain();
        showBible(_main);

        FastPickerActivity picker = openPicker(R.id.player_location_book_button);
        // The testament headings appear as cells mixed in with the short book names.
        assertEquals(List.of("Old Testament", "Gen", "Ps", "New Testament", "2 Jn"), cells(picker));

        tapCell(picker, "Ps");
        assertEquals(List.of("Chapters", "1", "2", "3"), cells(picker));
        // Back from the chapter grid must return to the book grid, shown by the Books title,
        // rather than close the picker.
        picker.onBackPressed();
        idle();
        assertEquals("Books", picker.getTitle().toString());
        tapCell(picker, "Ps");
        tapCell(picker, "2");
        // Psalm 2 is expected to offer twelve verses, after the Verses heading cell.
        assertEquals(List.of("Verses", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), cells(picker));
        tapCell(picker, "4");

        returnToPlayer(picker);
        // The positions are zero-based, as this trace shows: Ps is the second book (1), chapter 2
        // becomes 1, and verse 4 becomes 3.
        assertAt(_main, new BiblePosition(1, 1, 3));
    }

    @Test
    public void picksAVerseRangeThatThePlayerShowsAlone() throws Exception
    {
        startApp(false);
        _main = openMain();
        // Starting at (1, 1, 0) makes the verse button open the verse grid for the current
        // chapter.
        showBible(_main).jumpToPosition(new BiblePosition(1, 1, 0));

        FastPickerActivity picker = openPicker(R.id.player_location_verse_button);
        // In range mode, two taps set the start and the end without finishing; only the Done menu
        // item closes the picker.
        picker.findViewById(R.id.fast_picker_range_switch).performClick();
        idle();
        tapCell(picker, "2");
        tapCell(picker, "5");
        assertFalse(picker.isFinishing());
        shadowOf(picker).clickMenuItem(R.id.action_fast_picker_done);
        idle();

        returnToPlayer(picker);
        // After the range is returned, the header shows the start verse and the page holds only
        // the verses in the range, so the text of verse 1 is absent.
        assertEquals("Psalms", PlaybackTestSupport.header(_main, R.id.player_location_book_button));
        assertEquals("2", PlaybackTestSupport.header(_main, R.id.player_location_verse_button));
        assertTrue(page().contains("The kings of the earth set themselves"));
        assertTrue(page().contains("He that sitteth in the heavens shall laugh"));
        assertFalse(page().contains("Why do the heathen rage"));
        // The next-section button is disabled while the range is shown on its own.
        assertFalse(_main.findViewById(R.id.player_next_section_button).isEnabled());
        BiblePosition[] range = UserSettings.getObject("currentRange", BiblePosition[].class);
        // The second element is the range end: verse 5 is stored zero-based as 4.
        assertEquals(new BiblePosition(1, 1, 4), range[1]);
    }

    @Test
    public void theListTabShowsFullBookNamesAndIsRemembered() throws Exception
    {
        startApp(false);
        _main = openMain();
        showBible(_main);

        FastPickerActivity picker = openPicker(R.id.player_location_book_button);
        TabLayout tabs = picker.findViewById(R.id.tabs);
        // Tab 1 switches the grid to full book names.
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals(List.of("Old Testament", "Genesis", "Psalms", "New Testament", "2 John"), cells(picker));
        picker.finish();

        // The second picker opens straight on the list tab, so the choice outlived the first
        // picker.
        picker = openPicker(R.id.player_location_book_button);
        assertEquals("Psalms", cells(picker).get(2));
    }
}
