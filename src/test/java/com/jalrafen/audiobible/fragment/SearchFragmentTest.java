/*
 * Drives the main screen's search tab under Robolectric. setUp stores a reading position, launches
 * the app, taps the search tab and keeps the visible SearchFragment's view in _view, which every
 * helper reads. Each test types a query and may pick a scope tab, then calls found(), which waits
 * until the result adapter holds the expected count and returns the positions as dot strings. The
 * first test lays out the list to tap a result card and checks the intent it starts. The second
 * covers the no-results message and the empty query.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.Searcher;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest
{
	private MainActivity _main;
	private View _view;

	/** The main screen's search tab, the reader last in Psalms. */
	@Before
	public void setUp() throws Exception
	{
		// The position is stored before launch so the app starts on it. The later asserts depend
		// on it: scope tab 3 reads "Ps", and that scope finds "1.0.2", both in book 1.
		UserSettings.setObject("currentBiblePosition", new BiblePosition(1, 0, 0));
		AppStart.launch(AppStart.launcherIntent());
		_main = AppStart.screen(MainActivity.class);
		_main.findViewById(R.id.main_tab_search).performClick();
		// Idling lets the tab click's fragment transaction run, so the SearchFragment is in the
		// manager when the loop below looks for it.
		MainLooper.idle();
		for (Fragment fragment : _main.getSupportFragmentManager().getFragments())
		{
			// Only a visible SearchFragment counts. If none is found, _view stays null and every
			// helper throws NullPointerException.
			if (fragment instanceof SearchFragment && fragment.isVisible())
			{
				_view = fragment.requireView();
			}
		}
	}

	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	private RecyclerView results()
	{
		return _view.findViewById(R.id.search_recycler_view);
	}

	private View noResults()
	{
		return _view.findViewById(R.id.search_no_results_text_container);
	}

	private void type(String query)
	{
		((EditText) _view.findViewById(R.id.search_input_edit_text)).setText(query);
	}

	private void scope(int tab)
	{
		((TabLayout) _view.findViewById(R.id.search_scope_tab_strip)).getTabAt(tab).select();
	}

	/** The positions found, once the search has ended with that many results. */
	@SuppressWarnings("unchecked")
	private List<String> found(int count)
	{
		// The adapter is null until a search has produced results, so it is checked before its
		// count. The wait ends only at the exact count, so the positions below come from the
		// search under test.
		MainLooper.waitFor(() -> results().getAdapter() != null && results().getAdapter().getItemCount() == count);
		List<String> positions = new ArrayList<>();
		// The unchecked cast assumes the list's adapter is an AnimatedRecyclerViewAdapter of
		// SearchResult, whose getItems supplies each result's position.
		for (Searcher.SearchResult result : ((AnimatedRecyclerViewAdapter<Searcher.SearchResult, ?>) results().getAdapter()).getItems())
		{
			positions.add(result.position.toDotString());
		}
		return positions;
	}

	@Test
	public void searchFindsTheWordInTheChosenScopeAndOpensTheVerse()
	{
		TabLayout tabs = _view.findViewById(R.id.search_scope_tab_strip);
		assertEquals("Ps", tabs.getTabAt(3).getText().toString());

		type("also");
		// With no scope chosen, "also" finds 4 verses. Scopes 1, 2 and 3 then narrow it to 3
		// results, to "2.0.0" and to "1.0.2".
		assertEquals(4, found(4).size());

		scope(1);
		assertEquals(3, found(3).size());
		scope(2);
		assertEquals(List.of("2.0.0"), found(1));
		scope(3);
		assertEquals(List.of("1.0.2"), found(1));

		RecyclerView list = results();
		// A RecyclerView creates view holders only when measured and laid out. Without these two
		// calls, findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 2000);
		View card = list.findViewHolderForAdapterPosition(0).itemView;
		// Position 1.0.2 is titled "Psalms 1:3", so chapter and verse are stored from zero and
		// shown plus one.
		assertEquals("Psalms 1:3", ((TextView) card.findViewById(R.id.search_result_card_title_text_view)).getText().toString());
		assertEquals(true, ((TextView) card.findViewById(R.id.search_result_card_description_text_view)).getText().toString().contains("his leaf also shall not wither"));

		card.performClick();
		// Robolectric records the intents an activity starts; this one is the intent sent by the
		// card click.
		Intent started = shadowOf(_main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("newPosition", started.getAction());
		assertEquals(new BiblePosition(1, 0, 2), started.getParcelableExtra("positionStart"));
	}

	@Test
	public void aWordThatIsNowhereSaysSoAndAnEmptyQueryClearsTheList()
	{
		type("zebra");
		// No adapter count signals this outcome, so the wait is on the no-results container
		// becoming visible.
		MainLooper.waitFor(() -> noResults().getVisibility() == View.VISIBLE);
		assertEquals("No verses found for \"zebra\".", ((TextView) _view.findViewById(R.id.search_no_results_message_text_view)).getText().toString());

		type("things");
		assertEquals(List.of("2.0.7", "2.0.11"), found(2));
		assertEquals(View.GONE, noResults().getVisibility());

		type("");
		// An empty query removes the adapter instead of setting an empty one, so found() cannot be
		// used and the adapter is asserted null.
		assertNull(results().getAdapter());
		assertEquals(View.GONE, noResults().getVisibility());
	}
}
