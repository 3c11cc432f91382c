package com.jalrafen.audiobible;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.tabs.TabLayout;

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

	/** A tab strip on the app bar: its labels read on the bar's colour, and the selected one differs. */
	public static void assertTabsReadOnTheBar(TabLayout tabs)
	{
		int bar = tabs.getContext().getColor(R.color.app_bar_color);
		int selected = tabs.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0);
		int other = ColorUtils.compositeColors(tabs.getTabTextColors().getDefaultColor(), bar);
		assertTrue(ColorUtils.calculateContrast(selected, bar) >= 3 && ColorUtils.calculateContrast(other, bar) >= 3);
		assertNotEquals(selected, other);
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
