/*
 * Checks HistoryManager's ordering, duplicate suppression, persistence and size cap, using entries
 * in book 0, chapter 0 that differ only by verse and playlist. places() renders each entry as its
 * dotted position plus its playlist, so a single list comparison checks both order and content.
 */
package com.jalrafen.audiobible.data.history;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest
{
	private static HistoryEntry entry(int verse, String playlist)
	{
		HistoryEntry entry = new HistoryEntry();
		entry.position = new BiblePosition(0, 0, verse);
		entry.playlist = playlist;
		return entry;
	}

	private static List<String> places(HistoryManager history)
	{
		List<String> places = new ArrayList<>();
		for (HistoryEntry entry : history.getEntries())
		{
			places.add(entry.position.toDotString() + (entry.playlist != null ? " " + entry.playlist : ""));
		}
		return places;
	}

	@Test
	public void newestFirstWithoutRepeatingTheNewestAndKeptAcrossStarts()
	{
		String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history").getPath();
		HistoryManager history = new HistoryManager(dir);
		history.initialize();

		history.addEntry(entry(1, null));
		history.addEntry(entry(2, null));
		history.addEntry(entry(2, null));
		history.addEntry(entry(2, "plan"));
		// Trace: 1, then 2; the repeated 2 is dropped because it equals the newest entry; 2 with
		// plan is kept because its playlist differs; 1 is kept because the newest is then 2 plan.
		// Newest first, that gives 0.0.1, 0.0.2 plan, 0.0.2, 0.0.1.
		history.addEntry(entry(1, null));

		assertEquals(List.of("0.0.1", "0.0.2 plan", "0.0.2", "0.0.1"), places(history));

		// A second manager over the same folder reads back the same list.
		HistoryManager restarted = new HistoryManager(dir);
		restarted.initialize();
		assertEquals(places(history), places(restarted));
	}

	@Test
	public void onlyTheLatestEntriesAreKept()
	{
		HistoryManager history = new HistoryManager(new File(RuntimeEnvironment.getApplication().getFilesDir(), "history").getPath());
		history.initialize();

		// Adds verses 0 to MAX_ENTRIES + 4; the five oldest, verses 0 to 4, drop out, which leaves
		// the newest verse first and verse 5 last.
		for (int verse = 0; verse < HistoryManager.MAX_ENTRIES + 5; verse++)
		{
			history.addEntry(entry(verse, null));
		}

		assertEquals(HistoryManager.MAX_ENTRIES, history.getEntries().size());
		assertEquals(HistoryManager.MAX_ENTRIES + 4, history.getEntries().get(0).position.verse);
		assertEquals(5, history.getEntries().get(HistoryManager.MAX_ENTRIES - 1).position.verse);
	}
}
