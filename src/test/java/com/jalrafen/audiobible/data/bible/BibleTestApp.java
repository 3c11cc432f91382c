package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The managers that the Bible screens run on, created and registered in InitActivity's order on a
 * device with an ANDROID_ID, so that the library installs the bundled Bible and makes it current as
 * at a first start.
 */
public final class BibleTestApp
{
	private BibleTestApp()
	{
	}

	public static Library start()
	{
		// Up before the first request, so that no lookup of a server host fails and is cached.
		StubServerRule.start();
		// LocalBroadcastManager is a JVM-wide singleton: receivers of screens that an earlier test
		// left open must not hear this test's broadcasts.
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2d8c1a9b3f4760");

		NetworkManager network = new NetworkManager();
		network.initialize();
		Managers.set(NetworkManager.class, network);

		StorageManager storage = new StorageManager();
		storage.initialize();
		Managers.set(StorageManager.class, storage);

		LoginManager login = new LoginManager();
		login.initialize();
		Managers.set(LoginManager.class, login);

		BillingManager billing = new BillingManager();
		billing.initialize();
		Managers.set(BillingManager.class, billing);

		Library library = new Library(storage.getAbsolutePath("bibles"));
		library.initialize();
		Managers.set(Library.class, library);
		library.setCurrentBible(library.getBibles().get(0));
		idle();
		return library;
	}

	public static void stop()
	{
		Managers.shutdownManagers();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A copy, in the cache folder, of the Bible zip that the stand-in server offers. */
	public static String downloadableZip() throws IOException
	{
		File zip = new File("stubs/server/data/bible/appcontent/asv.asv.1.zip").getAbsoluteFile();
		String copy = FileUtils.combine(Managers.get(StorageManager.class).getCachePath(), zip.getName());
		Files.copy(zip.toPath(), new File(copy).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}
}
