/*
 * Tests of start-up through the launcher and through https app links routed to InitActivity, and
 * of the main screen's tabs. Most tests launch once and close first, so the real launch finds the
 * first-start work already done; AppStart.close also runs after every test. Tab state is read from
 * each tab view's activated flag and from whether that tab's fragment in the support fragment
 * manager is visible.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.DynamicMenuFragment;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.UserSettingsFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start from the launcher and from links, and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Playlist id named by the link; it is absent on the device until the link fetches it.
	 */
	private static final String PLAYLIST_UUID = "3f2b6c1e-5a1d-4c6e-9a61-0d1e2f3a4b01";

	@After
	public void tearDown()
	{
		AppStart.close();
	}

	@Test
	public void theFirstStartInstallsTheBundledBibleAndShowsTheGuideOverTheTabs() throws Exception
	{
		// A new process: no managers yet.
		Managers.shutdownManagers();
		// launch returns the activity on top after start-up.
		Activity top = AppStart.launch(AppStart.launcherIntent());

		// A first start counts as an update, so the guide comes up over the main screen.
		assertTrue(top instanceof GuideActivity);
		// The bundled bible, identified as "kjv", becomes the current one on first start.
		assertEquals("kjv", Library.manager().getCurrentBible().getIdentifier());
		// The main screen sits beneath the guide and is fetched separately.
		MainActivity main = AppStart.screen(MainActivity.class);
		for (int tab : new int[] {R.id.main_tab_home, R.id.main_tab_bible, R.id.main_tab_user_content, R.id.main_tab_search})
		{
			assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
		}
		assertTrue(main.findViewById(R.id.main_tab_home).isActivated());
		assertTrue(fragment(main, DynamicMenuFragment.class).isVisible());
	}

	@Test
	public void anAppLinkToAVerseOpensTheBibleTabThere() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		AppStart.close();

		// The link's values 2, 2, 4 are stored as position (1, 1, 3): each is one lower, so the
		// link counts from one and BiblePosition from zero.
		MainActivity main = (MainActivity) AppStart.launch(appLink("type=bible&val1=2&val2=2&val3=4"));

		assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
		assertTrue(fragment(main, PlayerFragment.class).isVisible());
		assertEquals(new BiblePosition(1, 1, 3), UserSettings.getObject("currentBiblePosition", BiblePosition.class));
	}

	@Test
	public void anAppLinkToAPlaylistThatIsNotOnTheDeviceFetchesItFromItsSource() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		AppStart.close();
		assertEquals(null, UserContentManager.manager().getPlaylist(PLAYLIST_UUID));

		String source = "https://readingplans.vendor.example/plans/first-days.xml";
		// The source is encoded so its own colon and slashes do not break the link's query string.
		MainActivity main = (MainActivity) AppStart.launch(appLink("type=playlist&val1=" + PLAYLIST_UUID + "&val2=1&val3=1&source=" + Uri.encode(source)));
		// The playlist is fetched asynchronously, so the test waits until the manager holds it.
		waitFor(() -> UserContentManager.manager().getPlaylist(PLAYLIST_UUID) != null);

		// A recorded request to the source's path shows that the playlist came from the stub
		// server.
		assertNotNull(StubServerRule.lastRequest("/plans/first-days.xml"));
		assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
		assertTrue(fragment(main, PlayerFragment.class).isVisible());
	}

	@Test
	public void switchingTabsShowsOneTabAtATimeAndBackLeavesFromHome() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		AppStart.close();
		MainActivity main = (MainActivity) AppStart.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

		main.findViewById(R.id.main_tab_bible).performClick();
		MainLooper.idle();
		assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
		assertFalse(main.findViewById(R.id.main_tab_home).isActivated());
		assertTrue(fragment(main, PlayerFragment.class).isVisible());
		assertFalse(fragment(main, DynamicMenuFragment.class).isVisible());

		main.findViewById(R.id.main_tab_home).performClick();
		MainLooper.idle();
		assertTrue(fragment(main, DynamicMenuFragment.class).isVisible());
		assertFalse(fragment(main, PlayerFragment.class).isVisible());

		// With Home as the active tab, back finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theDrawersSettingsEntryOpensTheSettingsScreen() throws Exception
	{
		AppStart.launch(AppStart.launcherIntent());
		MainActivity main = AppStart.screen(MainActivity.class);

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The drawer is opened without animation so the settings entry can be clicked at once.
		main.findViewById(R.id.drawer_settings).performClick();

		// Screens.nextStarted gives the next started intent for that class, or null when there is
		// none.
		Intent started = Screens.nextStarted(UserSettingsActivity.class);
		assertNotNull(started);
		UserSettingsActivity settings = Screens.open(UserSettingsActivity.class, started);
		// The settings screen holds its fragment in the framework fragment manager, not the
		// support one.
		assertTrue(settings.getFragmentManager().findFragmentById(R.id.user_settings_container) instanceof UserSettingsFragment);
	}

	/** An https link as the browser hands it to the app. */
	private static Intent appLink(String query)
	{
		// The component is set to InitActivity explicitly, the screen a browser's link resolves to
		// here.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.vendor.example/link?" + query))
			.setClassName(RuntimeEnvironment.getApplication(), InitActivity.class.getName());
	}

	private static <T> T fragment(MainActivity main, Class<T> type)
	{
		// Returns the first fragment of the type whether or not it is visible; callers check
		// visibility themselves.
		for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
		{
			if (type.isInstance(fragment))
			{
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
