/*
 * Drives the Bible library through a launched app: each test starts the app as the launcher would,
 * then installs, selects or removes Bibles and checks the library's answers against the saved
 * settings and the files under the bibles folder. start() and downloadableZip() prepare state that
 * the tests share through the Managers registry and the storage cache path, and tearDown stops the
 * app after every test. A selection change is checked through a local-broadcast recorder, which
 * must be registered before the change and read only after the main looper has run.
 */
package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	/** The app started as the launcher starts it, at its first start on this device. */
	private static Library start() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		return Library.manager();
	}

	/** A copy, in the cache folder, of the Bible zip that the stand-in server offers. */
	private static String downloadableZip() throws Exception
	{
		// The path is relative to the test run's working directory; getAbsoluteFile fixes it
		// before the copy is made.
		File zip = new File("stubs/server/data/bible/appcontent/asv.asv.1.zip").getAbsoluteFile();
		String copy = FileUtils.combine(Managers.get(StorageManager.class).getCachePath(), zip.getName());
		// REPLACE_EXISTING lets a test call this more than once: a successful install consumes the
		// copy, as the install test checks, so each call yields a fresh zip in the cache folder.
		Files.copy(zip.toPath(), new File(copy).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	@Test
	public void theBundledBibleIsInstalledAtFirstStartAndOpens() throws Exception
	{
		Library library = start();
		String bibles = Managers.get(StorageManager.class).getAbsolutePath("bibles");

		// Right after start there is exactly one Bible, kjv, and the previous_install flag is
		// keyed by the bundled zip's file name.
		assertEquals(1, library.getBibles().size());
		Bible bible = library.getCurrentBible();
		assertEquals("kjv", bible.getIdentifier());
		assertEquals("kjv", UserSettings.getString("currentBible"));
		assertTrue(UserSettings.getBoolean("previous_install:kjv.kjv.1.zip"));
		assertTrue(FileUtils.exists(FileUtils.combine(bibles, "kjv/bible.def")));
		assertEquals(2, bible.getTestaments().size());
		assertEquals("Why do the heathen rage, and the people imagine a vain thing?", bible.getVerse(new BiblePosition(1, 1, 0)).getPlainText());
	}

	@Test
	public void selectingAnotherBibleLoadsItSavesItAndTellsListeners() throws Exception
	{
		Library library = start();
		assertTrue(library.installBible(downloadableZip()));
		// Registered after the install so that only the selection's broadcast is recorded; the
		// list stays empty until MainLooper.idle delivers it.
		List<String> broadcasts = listen(Library.ACTION_BIBLE_CHANGED);

		assertTrue(library.setCurrentBible("asv"));
		MainLooper.idle();

		assertEquals("asv", library.getCurrentBible().getIdentifier());
		assertEquals("asv", UserSettings.getString("currentBible"));
		assertEquals(List.of(Library.ACTION_BIBLE_CHANGED), broadcasts);
		assertNotNull(library.getCurrentBible().getTestaments());
		// Switching unloads the Bible that was current: it stays in the library, but its
		// testaments read back as null.
		assertNull("the Bible that was current is unloaded", library.getBible("kjv").getTestaments());

		// An unknown identifier is refused and leaves the current Bible as it was.
		assertFalse(library.setCurrentBible("unknown"));
		assertEquals("asv", library.getCurrentBible().getIdentifier());
	}

	@Test
	public void installingTakesOnlyNewerVersionsAndDeletesTheZip() throws Exception
	{
		Library library = start();
		String zip = downloadableZip();

		assertTrue(library.installBible(zip));
		// A successful install deletes the zip it was given and adds asv without changing the
		// current Bible.
		assertFalse(FileUtils.exists(zip));
		assertEquals(2, library.getBibles().size());
		assertEquals("kjv", library.getCurrentBible().getIdentifier());

		// Refused: the same file, and so the same version, a second time, and a copy renamed to
		// asv.zip; the Bible count stays at 2 after both.
		assertFalse("the same version again", library.installBible(downloadableZip()));
		String misnamed = FileUtils.combine(FileUtils.getParentDir(zip), "asv.zip");
		FileUtils.copy(downloadableZip(), misnamed, true);
		assertFalse(library.installBible(misnamed));
		assertEquals(2, library.getBibles().size());

		// A newer version whose download was cut short leaves the installed one in place.
		byte[] whole = Files.readAllBytes(new File("stubs/server/data/bible/appcontent/asv.asv.1.zip").toPath());
		// The name claims version 2 of asv, but the content is only the first half of the
		// version-1 bytes, so the install fails and asv's bible.def is still present.
		File cut = new File(FileUtils.getParentDir(zip), "asv.asv.2.zip");
		Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length / 2));
		assertFalse(library.installBible(cut.getPath()));
		assertTrue(FileUtils.exists(FileUtils.combine(Managers.get(StorageManager.class).getAbsolutePath("bibles"), "asv/bible.def")));
	}

	@Test
	public void removingTheCurrentBibleMakesTheFirstRemainingOneCurrent() throws Exception
	{
		Library library = start();
		library.installBible(downloadableZip());
		library.setCurrentBible("asv");
		Bible asv = library.getCurrentBible();

		// Removing the current Bible returns true, deletes its folder, and makes kjv, the only one
		// left, current both in memory and in the saved setting.
		assertTrue(library.removeBible(asv));

		assertEquals(1, library.getBibles().size());
		assertEquals("kjv", library.getCurrentBible().getIdentifier());
		assertEquals("kjv", UserSettings.getString("currentBible"));
		assertFalse(FileUtils.exists(asv.getBiblePath()));
	}

	private static List<String> listen(String action)
	{
		List<String> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent.getAction());
			}
		}, new IntentFilter(action));
		return received;
	}
}
