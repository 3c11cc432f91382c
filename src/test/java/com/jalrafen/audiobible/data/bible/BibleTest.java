/*
 * Tests Bible titles, chapter navigation, validation and verse mapping on the launched app's
 * current Bible and on a small Bible written to storage. Positions are zero-based (book, chapter,
 * verse) and count books across both testaments: in the current Bible Genesis (two chapters) and
 * Psalms (three) make up the Old Testament and 2 John is book 2. The mapping test shows how verse
 * mappings shift numbering between the file and the display.
 */
package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.data.bible.Bible.MapDirection;
import com.jalrafen.audiobible.data.bible.Bible.PositionTitleFormat;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest
{
	private Bible _bible;

	@Before
	public void setUp() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		_bible = Library.manager().getCurrentBible();
	}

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
	public void titlesNameTheBookAsAskedAndNumberChaptersAsTheBibleDoes()
	{
		// FULL names the book and numbers 1-based, so (1, 1, 3) is "Psalms 2:4"; SHORT uses "Ps";
		// a verse of -1 leaves out the verse part.
		assertEquals("Psalms 2:4", _bible.getPositionTitle(at(1, 1, 3), PositionTitleFormat.FULL));
		assertEquals("Ps 3:2", _bible.getPositionTitle(at(1, 2, 1), PositionTitleFormat.SHORT));
		assertEquals("Psalms 2", _bible.getPositionTitle(at(1, 1, -1), PositionTitleFormat.FULL));
		assertEquals("2 John 1", _bible.getPositionTitle(_bible.getChapter(at(2, 0, 0)), PositionTitleFormat.FULL_STANDARD));
		// A book index past the last book gives an empty title rather than an error.
		assertEquals("", _bible.getPositionTitle(at(3, 0, 0), PositionTitleFormat.FULL));
	}

	@Test
	public void chaptersFollowEachOtherAcrossBooksAndTestaments()
	{
		Chapter genesis2 = _bible.getChapter(at(0, 1, 0));
		Chapter psalm1 = _bible.getChapter(at(1, 0, 0));
		Chapter psalm3 = _bible.getChapter(at(1, 2, 0));
		Chapter secondJohn = _bible.getChapter(at(2, 0, 0));

		// Navigation crosses books and testaments: Genesis 2 is followed by Psalms 1, Psalms 3 by
		// 2 John, and null is returned past either end.
		assertSame(psalm1, _bible.getNextChapter(genesis2));
		assertSame(genesis2, _bible.getPreviousChapter(psalm1));
		assertSame(secondJohn, _bible.getNextChapter(psalm3));
		assertNull(_bible.getNextChapter(secondJohn));
		assertNull(_bible.getPreviousChapter(_bible.getChapter(at(0, 0, 0))));
		assertEquals(at(1, 2, 0), _bible.getPosition(psalm3));
		// The position of a book is that of its first chapter and verse.
		assertEquals(at(2, 0, 0), _bible.getPosition(secondJohn.getBook()));
	}

	@Test
	public void onlyVersesOfTheTextValidate()
	{
		// Genesis 1 has verse indexes 0 to 30; index 31, chapter index 2, book 3 and verse -1 all
		// fail.
		assertTrue(_bible.validate(at(0, 0, 30)));
		assertFalse(_bible.validate(at(0, 0, 31)));
		assertFalse(_bible.validate(at(0, 2, 0)));
		assertFalse(_bible.validate(at(3, 0, 0)));
		assertFalse(_bible.validate(at(0, 0, -1)));
		// Psalms 3 has no verse at index 8, and getVerse answers null rather than throwing.
		assertNull(_bible.getVerse(at(1, 2, 8)));
		assertEquals(2, _bible.getOldTestament().getBooks().size());
		assertEquals("2 John", _bible.getNewTestament().getBooks().get(0).getName());
	}

	@Test
	public void mappingsMoveTheVersesAfterThemWithinTheirChapter() throws Exception
	{
		// The written Bible has one book: chapter 1 of 8 verses, chapter 2 of 4, and the mappings
		// 1:5 to 1:6 and 2:1 to 1:10, in 1-based references.
		String dir = FileUtils.combine(Managers.get(StorageManager.class).getAbsolutePath("bibles"), "mapped");
		FileUtils.write("{\"identifier\": \"mapped\", \"name\": \"Mapped\", \"version\": 1}", FileUtils.combine(dir, "info.def"));
		FileUtils.write("{\"testaments\": [{\"id\": \"ot\", \"name\": \"Old\", \"books\": [{\"name\": \"Book\", \"short\": \"Bk\","
				+ " \"mappings\": [{\"from\": \"1:5\", \"to\": \"1:6\"}, {\"from\": \"2:1\", \"to\": \"1:10\"}],"
				+ " \"chapters\": [{\"index\": 1, \"versecount\": 8, \"textfile\": \"1.html\", \"audiofile\": \"1.mp3\"},"
				+ " {\"index\": 2, \"versecount\": 4, \"textfile\": \"2.html\", \"audiofile\": \"2.mp3\"}]}]}]}", FileUtils.combine(dir, "bible.def"));
		// loadBible reads both definition files before any map call.
		Bible bible = new Bible(FileUtils.combine(dir, "info.def"), FileUtils.combine(dir, "bible.def"));
		bible.loadBible();

		// File 1:3 comes before the first mapping and is unchanged; file 1:5 shows as 1:6 and file
		// 1:7 as 1:8, so the verses after a mapping shift with it; file 2:3 shows as 1:12 because
		// 2:1 became 1:10.
		assertEquals(at(0, 0, 2), bible.map(at(0, 0, 2), MapDirection.FILE_TO_DISPLAY));
		assertEquals(at(0, 0, 5), bible.map(at(0, 0, 4), MapDirection.FILE_TO_DISPLAY));
		assertEquals(at(0, 0, 7), bible.map(at(0, 0, 6), MapDirection.FILE_TO_DISPLAY));
		assertEquals(at(0, 0, 11), bible.map(at(0, 1, 2), MapDirection.FILE_TO_DISPLAY));

		// The reverse runs the same shifts back: display 1:6 is file 1:5, display 1:10 is file
		// 2:1, and display 1:13 is file 2:4.
		assertEquals(at(0, 0, 4), bible.map(at(0, 0, 5), MapDirection.DISPLAY_TO_FILE));
		assertEquals(at(0, 1, 0), bible.map(at(0, 0, 9), MapDirection.DISPLAY_TO_FILE));
		assertEquals(at(0, 1, 3), bible.map(at(0, 0, 12), MapDirection.DISPLAY_TO_FILE));
	}
}
