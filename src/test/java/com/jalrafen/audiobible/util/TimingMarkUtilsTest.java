/*
 * Tests TimingMarkUtils.load, which reads a file of millisecond timing marks into an int array.
 * The tests cover a chapter bundled with the app, the accepted text layout, and inputs that must
 * fail with IOException; write puts each sample into a temporary file in the app cache.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimingMarkUtilsTest
{
	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	@Test
	public void theBundledChapterHasAMarkForEachVerseStartAndOneForTheEnd() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		// BiblePosition indices are zero-based, so book 1, chapter 2 is the third chapter of the
		// second book.
		Chapter psalm3 = Library.manager().getCurrentBible().getChapter(new BiblePosition(1, 2, 0));

		int[] marks = TimingMarkUtils.load(psalm3.getTMFile());

		// One mark per verse start plus one for the end, so a chapter of n verses has n+1 marks.
		assertEquals(psalm3.getTextVerseCount() + 1, marks.length);
		assertEquals(true, marks[0] > 0 && marks[0] < marks[1] && marks[1] < marks[2]);
	}

	@Test
	public void marksAreMillisecondsSeparatedBySpaceOrCommas() throws IOException
	{
		// Newlines, CRLF, commas with spaces and leading spaces all separate values; equal
		// neighbours such as 5395, 5395 are allowed, and an empty file gives an empty array.
		assertArrayEquals(new int[] {884, 5395, 5395, 9879}, TimingMarkUtils.load(write("884\n5395, 5395\r\n 9879\n")));
		assertArrayEquals(new int[0], TimingMarkUtils.load(write("")));
	}

	@Test
	public void anythingElseIsAnError() throws IOException
	{
		// Each is rejected: a decimal, a non-number, a decreasing pair (500 then 400), a negative
		// mark, a missing file and a null path.
		fails(write("100\n2.5\n"));
		fails(write("100 x"));
		fails(write("500 400"));
		fails(write("-1 10"));
		fails(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.tm").getPath());
		fails(null);
	}

	/**
	 * The empty catch is the passing case; a load that returns fails the test, and any other
	 * exception propagates and fails it too.
	 */
	private static void fails(String path)
	{
		try
		{
			TimingMarkUtils.load(path);
			fail("loaded " + path);
		}
		catch (IOException expected)
		{
		}
	}

	private static String write(String text) throws IOException
	{
		File file = File.createTempFile("marks", ".tm", RuntimeEnvironment.getApplication().getCacheDir());
		FileUtils.write(text, file.getPath());
		return file.getPath();
	}
}
