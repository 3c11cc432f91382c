/*
 * Tests DownloadService's handling of chapter audio against the app's purchases and the media
 * server that StubServerRule answers for. Each test builds a DownloadServiceTestSupport, which
 * launches the app, binds the service and records its finished and failed local broadcasts.
 * download passes the chapter's testament audio ID as the product, its audio file path, and its
 * FULL_STANDARD and FULL titles. A true result only means the file was queued; the outcome is read
 * from the first recorded broadcast.
 */
package com.jalrafen.audiobible.app;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	private Bible _bible;
	private DownloadServiceTestSupport _downloads;

	@Before
	public void setUp() throws Exception
	{
		_downloads = new DownloadServiceTestSupport();
		_bible = Library.manager().getCurrentBible();
	}

	@After
	public void tearDown()
	{
		_downloads.stop();
	}

	private boolean download(Chapter chapter)
	{
		return _downloads.service().download(chapter.getBook().getTestament().getAudioID(), chapter.getAudioFile(),
				_bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), _bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), _bible);
	}

	@Test
	public void aBoughtChapterIsFetchedFromTheMediaServer() throws Exception
	{
		// The purchase is restored before downloading, so the billing manager already owns
		// audio_ot when the service checks it.
		DownloadServiceTestSupport.buy("audio_ot");
		// Positions are zero-based, so book 1, chapter index 1 is Psalms 2, as the request's
		// BookName confirms.
		Chapter psalm2 = _bible.getChapter(new BiblePosition(1, 1, 0));

		assertTrue(download(psalm2));
		waitFor(() -> !_downloads.broadcasts.isEmpty());

		assertEquals(List.of(DownloadService.ACTION_DOWNLOAD_FINISHED), _downloads.actions());
		assertEquals(psalm2.getAudioFile(), _downloads.broadcasts.get(0).getStringExtra(DownloadService.EXTRA_FILE));
		// The saved file has the same length as the server's kjv_psa_002.mp3, so the whole file
		// was written.
		assertEquals(new File("stubs/server/data/bible/audio/kjv_psa_002.mp3").length(), new File(psalm2.getAudioFile()).length());
		assertFalse(_downloads.service().isQueued(psalm2.getAudioFile()));
		// The body of the last GetBibleAudioLink request is JSON naming the file, translation and
		// chapter.
		JSONObject sent = new JSONObject(StubServerRule.lastRequest("GetBibleAudioLink").get("body"));
		assertEquals("kjv_psa_002.mp3", sent.getString("AudioFile"));
		assertEquals("KJV", sent.getString("Translation"));
		assertEquals("Psalms 2", sent.getString("BookName"));
	}

	@Test
	public void audioNobodyBoughtIsRefusedAndNothingIsSaved()
	{
		Chapter psalm1 = _bible.getChapter(new BiblePosition(1, 0, 0));

		// Unbought audio is still queued; the refusal arrives later as a failed broadcast, after
		// the server was asked for the link.
		assertTrue(download(psalm1));
		waitFor(() -> !_downloads.broadcasts.isEmpty());

		assertEquals(List.of(DownloadService.ACTION_DOWNLOAD_FAILED), _downloads.actions());
		assertFalse(FileUtils.exists(psalm1.getAudioFile()));
		Map<String, String> request = StubServerRule.lastRequest("GetBibleAudioLink");
		assertTrue(request.get("body").contains("kjv_psa_001.mp3"));
	}

	@Test
	public void audioOfNoKnownProductIsNotQueued()
	{
		Chapter genesis1 = _bible.getChapter(new BiblePosition(0, 0, 0));

		// An unknown product is rejected at once with false, yet a failed broadcast is still sent;
		// LocalBroadcastManager delivers through the main looper, hence the idle.
		assertFalse(_downloads.service().download("no_such_product", genesis1.getAudioFile(), "Genesis 1", "Genesis 1", _bible));
		MainLooper.idle();

		assertEquals(List.of(DownloadService.ACTION_DOWNLOAD_FAILED), _downloads.actions());
		assertFalse(_downloads.service().isQueued(genesis1.getAudioFile()));
	}
}
