package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/**
 * For the tests: screens started as the app starts them, and the screens that they start in turn.
 * Robolectric keeps one queue of started activities, which all screens share.
 */
public final class Screens
{
	private Screens()
	{
	}

	/** Starts a screen as AppStart.open does (the app's end ends it) and runs what it posted. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		T activity = AppStart.open(screen, intent).get();
		MainLooper.idle();
		return activity;
	}

	/** The next started screen of this class, skipping others that were started before it; null when there is none. */
	public static Intent nextStarted(Class<? extends Activity> screen)
	{
		for (Intent next; (next = next()) != null; )
		{
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
			{
				return next;
			}
		}
		return null;
	}

	/** Waits for the next started screen, whichever it is. */
	public static Intent waitForStart()
	{
		Intent[] started = new Intent[1];
		MainLooper.waitFor(() -> (started[0] = next()) != null);
		return started[0];
	}

	/**
	 * Waits for the next started screen of this class, skipping others, with the clock moving on
	 * (MainLooper.waitFor(what, condition)).
	 */
	public static Intent waitForStart(Class<? extends Activity> screen)
	{
		Intent[] started = new Intent[1];
		MainLooper.waitFor(screen.getSimpleName(), () -> (started[0] = nextStarted(screen)) != null);
		return started[0];
	}

	private static Intent next()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
