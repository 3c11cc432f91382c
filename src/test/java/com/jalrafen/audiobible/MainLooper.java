package com.jalrafen.audiobible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For the tests: runs the app's main looper, at once or until a condition holds. */
public final class MainLooper
{
	private MainLooper()
	{
	}

	/** Runs what is due on the main looper. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (30 s at most), for work on the app's threads. */
	public static void waitFor(BooleanSupplier condition)
	{
		waitFor("timed out", Duration.ZERO, condition);
	}

	/**
	 * The same with the clock moving on 10 ms a round, for what the app does after a delay
	 * (players, media routes, Cast, messaging).
	 */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		waitFor("timed out waiting for " + what, Duration.ofMillis(10), condition);
	}

	/** The condition is asked once a round, after the looper has run, and never again once it holds. */
	private static void waitFor(String failure, Duration step, BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 30_000;
		while (true)
		{
			if (step.isZero())
			{
				idle();
			}
			else
			{
				shadowOf(Looper.getMainLooper()).idleFor(step);
			}
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue(failure, System.currentTimeMillis() < deadline);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
