/*
 * Robolectric tests of the books and chapters screens and of audio downloads through their header
 * buttons. In setUp, DownloadServiceTestSupport is created, the current Bible is taken, and the
 * audio of Psalm 3 is deleted, so every test starts with no chapter audio. In tearDown the
 * download support is stopped. Tests that expect downloads first buy "audio_ot". They click a
 * header's download or remove button, wait until the recorded broadcasts number one per chapter,
 * then check row texts and audio files. Without a purchase, or without a network, nothing is
 * queued.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.Screens.open;
import static com.jalrafen.audiobible.activity.UserContentScreens.card;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.DownloadServiceTestSupport;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.network.NetworkManagerTest;
import com.jalrafen.audiobible.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest
{
	private Bible _bible;
	/**
	 * Records the download service's broadcasts; the tests count them and read their actions.
	 */
	private DownloadServiceTestSupport _downloads;

	@Before
	public void setUp() throws Exception
	{
		_downloads = new DownloadServiceTestSupport();
		// The same Bible the screens show, used to find the chapters and audio files the screens
		// act on.
		_bible = Library.manager().getCurrentBible();
		// The first start installs the audio of Psalm 3; here no chapter's audio is on the device.
		FileUtils.delete(_bible.getChapter(new BiblePosition(1, 2, 0)).getAudioFile());
	}

	@After
	public void tearDown()
	{
		_downloads.stop();
	}

	private static boolean shown(View row, int id)
	{
		// INVISIBLE and GONE both count as not shown.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private List<String> chapterStates(Activity chapters)
	{
		List<String> states = new ArrayList<>();
		// Starts at 1 because row 0 is the header card whose buttons the tests press. Each entry
		// reads "title: description", for example "Chapter 1: Audio not downloaded".
		for (int i = 1; i < list(chapters).getAdapter().getItemCount(); i++)
		{
			states.add(text(list(chapters), i, R.id.bible_content_card_title_text_view) + ": " + text(list(chapters), i, R.id.bible_content_card_description_text_view));
		}
		return states;
	}

	@Test
	public void booksAreListedByTestamentWithTheirAudioAndOpenTheirChapters()
	{
		BooksActivity books = open(BooksActivity.class, null);

		// The five rows put the Old Testament header at 0, Psalms at 2 and the New Testament
		// header at 3.
		assertEquals(5, list(books).getAdapter().getItemCount());
		View oldTestament = card(list(books), 0);
		assertEquals("Old Testament", text(list(books), 0, R.id.bible_content_header_title_text_view));
		assertTrue(shown(oldTestament, R.id.bible_content_header_download_button));
		assertFalse(shown(oldTestament, R.id.bible_content_header_remove_button));
		View psalms = card(list(books), 2);
		assertEquals("Psalms", text(list(books), 2, R.id.bible_content_card_title_text_view));
		assertEquals("Ps", text(list(books), 2, R.id.bible_content_card_title_short_text_view));
		// Nothing is bought and no audio is present after setUp, so Psalms reads 0%.
		assertEquals("0% of the audio downloaded", text(list(books), 2, R.id.bible_content_card_description_text_view));
		assertEquals("New Testament", text(list(books), 3, R.id.bible_content_header_title_text_view));

		psalms.performClick();
		Intent intent = shadowOf(books).getNextStartedActivity();
		assertEquals(ChaptersActivity.class.getName(), intent.getComponent().getClassName());
		// Psalms is passed to the chapters screen as BiblePosition(1, 0, 0) in BOOK_POSITION.
		assertEquals(new BiblePosition(1, 0, 0), intent.getParcelableExtra(ChaptersActivity.BOOK_POSITION));

		Activity chapters = open(ChaptersActivity.class, intent);
		assertEquals("Psalms", chapters.getTitle().toString());
		assertEquals(List.of("Chapter 1: Audio not downloaded", "Chapter 2: Audio not downloaded", "Chapter 3: Audio not downloaded"), chapterStates(chapters));
	}

	@Test
	public void aBookOfBoughtAudioIsDownloadedChapterByChapterAndRemoved()
	{
		DownloadServiceTestSupport.buy("audio_ot");
		Activity chapters = open(ChaptersActivity.class, new Intent().putExtra(ChaptersActivity.BOOK_POSITION, new BiblePosition(1, 0, 0)));
		List<Chapter> psalms = _bible.getBook(new BiblePosition(1, 0, 0)).getChapters();

		card(list(chapters), 0).findViewById(R.id.bible_content_header_download_button).performClick();
		// Straight after the click the third chapter is either still queued or already
		// downloading; both are accepted because the service may already have started it.
		assertTrue(_downloads.service().isQueued(psalms.get(2).getAudioFile()) || _downloads.service().isDownloading(psalms.get(2).getAudioFile()));
		assertFalse(shown(card(list(chapters), 0), R.id.bible_content_header_download_button));
		// One broadcast is expected per Psalms chapter, three in all, and each must be
		// ACTION_DOWNLOAD_FINISHED.
		waitFor(() -> _downloads.broadcasts.size() == 3);

		assertEquals(3, _downloads.actions().stream().filter(com.jalrafen.audiobible.app.DownloadService.ACTION_DOWNLOAD_FINISHED::equals).count());
		assertEquals(List.of("Chapter 1: Audio downloaded", "Chapter 2: Audio downloaded", "Chapter 3: Audio downloaded"), chapterStates(chapters));
		assertTrue(shown(card(list(chapters), 0), R.id.bible_content_header_remove_button));

		// The chapter files are checked right after the click, with no wait, so this removal must
		// delete them synchronously.
		card(list(chapters), 0).findViewById(R.id.bible_content_header_remove_button).performClick();
		for (Chapter chapter : psalms)
		{
			assertFalse(FileUtils.exists(chapter.getAudioFile()));
		}
		assertEquals("Chapter 1: Audio not downloaded", chapterStates(chapters).get(0));
	}

	@Test
	public void aTestamentOfBoughtAudioIsDownloadedWholeAndRemoved()
	{
		DownloadServiceTestSupport.buy("audio_ot");
		BooksActivity books = open(BooksActivity.class, null);
		List<Chapter> chapters = new ArrayList<>();
		// Gathers every chapter of the first testament, so the wait below expects one broadcast
		// per chapter.
		for (Book book : _bible.getTestaments().get(0).getBooks())
		{
			chapters.addAll(book.getChapters());
		}

		card(list(books), 0).findViewById(R.id.bible_content_header_download_button).performClick();
		waitFor(() -> _downloads.broadcasts.size() == chapters.size());

		// All five broadcasts recorded for this testament are finished downloads, and both book
		// rows then read 100%.
		assertEquals(5, _downloads.actions().stream().filter(com.jalrafen.audiobible.app.DownloadService.ACTION_DOWNLOAD_FINISHED::equals).count());
		assertEquals("100% of the audio downloaded", text(list(books), 1, R.id.bible_content_card_description_text_view));
		assertEquals("100% of the audio downloaded", text(list(books), 2, R.id.bible_content_card_description_text_view));
		assertTrue(shown(card(list(books), 0), R.id.bible_content_header_remove_button));

		card(list(books), 0).findViewById(R.id.bible_content_header_remove_button).performClick();
		// Unlike the chapter removal above, the testament removal is awaited before the files are
		// checked.
		waitFor(() -> shown(card(list(books), 0), R.id.bible_content_header_download_button));
		assertTrue(chapters.stream().noneMatch(chapter -> FileUtils.exists(chapter.getAudioFile())));
		assertEquals("0% of the audio downloaded", text(list(books), 1, R.id.bible_content_card_description_text_view));
	}

	@Test
	public void downloadingAudioNobodyBoughtOffersThePurchaseInstead()
	{
		// Nothing is bought in this test.
		BooksActivity books = open(BooksActivity.class, null);

		card(list(books), 0).findViewById(R.id.bible_content_header_download_button).performClick();
		// Lets the work queued by the click run before the started activity is read.
		MainLooper.idle();

		Intent purchase = shadowOf(books).getNextStartedActivity();
		assertNotNull(purchase);
		assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
		// The purchase screen receives the testament's SKU, and no chapter was queued for
		// download.
		assertEquals("audio_ot", purchase.getStringExtra(PurchaseActivity.SKU));
		assertFalse(_downloads.service().isQueued(_bible.getChapter(new BiblePosition(0, 0, 0)).getAudioFile()));
	}

	@Test
	public void downloadingBoughtAudioWithNoNetworkSaysSo() throws Exception
	{
		DownloadServiceTestSupport.buy("audio_ot");
		BooksActivity books = open(BooksActivity.class, null);
		ConnectivityManager connectivity = NetworkManagerTest.appConnectivity();
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removes the active network. The finally block puts it back even when the wait fails, so
		// later tests are not left offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try
		{
			card(list(books), 0).findViewById(R.id.bible_content_header_download_button).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		finally
		{
			shadowOf(connectivity).setActiveNetworkInfo(network);
		}

		// The alert's title tells the user that no network is available, and still nothing was
		// queued.
		assertEquals("Network not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(_downloads.service().isQueued(_bible.getChapter(new BiblePosition(0, 0, 0)).getAudioFile()));
	}
}
