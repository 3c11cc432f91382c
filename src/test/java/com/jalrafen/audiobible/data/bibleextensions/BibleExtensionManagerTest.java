/*
 * Checks how BibleExtensionManager indexes ExternalResource records by the Bible locations they
 * link to, and how it keys those records by source and id. Each test gets a freshly initialized
 * manager, which is shut down afterwards. resource() builds a record whose source id equals its
 * source, and ids() reads the itemId field of the matching records from all sources.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.resourcelib.ExternalResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleExtensionManagerTest
{
	private BibleExtensionManager _manager;

	@Before
	public void setUp()
	{
		_manager = new BibleExtensionManager();
		_manager.initialize();
	}

	@After
	public void tearDown()
	{
		_manager.shutdown();
	}

	private static ExternalResource resource(String source, String id, String locations)
	{
		ExternalResource resource = new ExternalResource(source, null);
		resource.setSourceId(source);
		resource.setId(id);
		resource.setBibleLocations(locations);
		return resource;
	}

	private String[] ids(int book, int chapter, int verse)
	{
		// A null source means every source, as the counts in the second test show.
		return _manager.getSourceExtensionsStringFieldForPosition(null, "ExternalResource", "itemId", new BiblePosition(book, chapter, verse));
	}

	@Test
	public void resourcesCoverTheVersesChaptersAndBooksTheyLinkTo()
	{
		_manager.registerExternalResource(resource("store", "verse", "18:22:1"));
		_manager.registerExternalResource(resource("store", "chapter", "18:22"));
		_manager.registerExternalResource(resource("store", "book", "42"));

		// Book 18, chapter 22, verse 1 matches both the verse link and the chapter link. Verse 2
		// matches only the chapter link, and verse -1 (the whole chapter) matches both. Book link
		// 42 matches any chapter and verse in book 42, and chapter 21 matches nothing.
		assertArrayEquals(new String[] {"verse", "chapter"}, ids(18, 22, 1));
		assertArrayEquals(new String[] {"chapter"}, ids(18, 22, 2));
		assertArrayEquals(new String[] {"verse", "chapter"}, ids(18, 22, -1));
		assertArrayEquals(new String[] {"book"}, ids(42, 3, 7));
		assertArrayEquals(new String[0], ids(18, 21, 1));
		assertEquals(0, _manager.getSourceExtensionsCountForPosition(null, "Other", new BiblePosition(42, 0, 0)));
	}

	@Test
	public void aSourceReplacesItsRecordsAndDeletesThem()
	{
		_manager.registerExternalResource(resource("store", "notes", "1:0:0"));
		// Registering the same source and id again replaces the first record, so store keeps one
		// notes record, now linked to two verses. The other source then adds a separate record of
		// its own.
		_manager.registerExternalResource(resource("store", "notes", "1:0:0;1:0:1"));
		_manager.registerExternalResource(resource("other", "notes", "1:0:0"));

		assertEquals(2, _manager.getSourceExtensionsCountForPosition(null, "ExternalResource", new BiblePosition(1, 0, 0)));
		assertEquals(1, _manager.getSourceExtensionsCountForPosition("store", "ExternalResource", new BiblePosition(1, 0, 0)));

		// Deleting store's records removes both of its links and leaves only other's record at
		// 1:0:0.
		_manager.deleteSourceRecords("store", false);

		assertEquals(1, _manager.getSourceExtensionsCountForPosition(null, "ExternalResource", new BiblePosition(1, 0, 0)));
		assertEquals(0, _manager.getSourceExtensionsCountForPosition(null, "ExternalResource", new BiblePosition(1, 0, 1)));
	}
}
