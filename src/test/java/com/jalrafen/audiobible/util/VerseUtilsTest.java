/*
 * Tests how VerseUtils parses verse positions from numeric triples and from book-name references,
 * and from semicolon-separated lists. Numeric forms need no app, but book names are looked up in
 * the current Bible, so that test launches the app first.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerseUtilsTest
{
	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	private static BiblePosition at(int book, int chapter, int verse)
	{
		return new BiblePosition(book, chapter, verse);
	}

	@Test
	public void indicesAreZeroBasedAndAMissingChapterOrVerseIsTheFirst()
	{
		// Dots or colons separate book, chapter and verse; outer spaces are ignored and a missing
		// chapter or verse is 0, while four parts, a number too large for an int, empty text or
		// null give null.
		assertEquals(at(0, 1, 0), VerseUtils.getPosition("0.1.0"));
		assertEquals(at(18, 22, 1), VerseUtils.getPosition(" 18:22:1 "));
		assertEquals(at(2, 0, 0), VerseUtils.getPosition("2"));
		assertNull(VerseUtils.getPosition("1.2.3.4"));
		assertNull(VerseUtils.getPosition("99999999999.0.0"));
		assertNull(VerseUtils.getPosition(""));
		assertNull(VerseUtils.getPosition(null));
	}

	@Test
	public void referencesNameABookOfTheCurrentBibleAndAChapterByItsNumber() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());

		// References use one-based numbers turned zero-based: Psalms 2:4 becomes book 1, chapter
		// 1, verse 3.
		assertEquals(at(1, 1, 3), VerseUtils.getPosition("Psalms 2:4"));
		assertEquals(at(1, 2, 0), VerseUtils.getPosition("psalm 3"));
		assertEquals(at(2, 0, 12), VerseUtils.getPosition("2 Jn 1:13"));
		assertNull("no such chapter in this Bible", VerseUtils.getPosition("Psalms 4:1"));
		assertNull("no such book in this Bible", VerseUtils.getPosition("John 3:16"));
	}

	@Test
	public void listsKeepWholeBooksAndChaptersOpen()
	{
		List<BiblePosition> positions = VerseUtils.getPositions("18:22:1; 42:1 ;nothing;7");

		// In lists a missing chapter or verse stays -1, leaving the whole book or chapter open,
		// and an entry that does not parse is dropped.
		assertEquals(List.of(at(18, 22, 1), at(42, 1, -1), at(7, -1, -1)), positions);
	}
}
