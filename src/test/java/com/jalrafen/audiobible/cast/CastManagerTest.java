/*
 * Tests CastManager with a cast route added through TvCastTestSupport. setUp launches the app on
 * its Bible tab and adds a route; each test selects it, waits for isCasting, and startCastSession
 * gives the Presentation shown on the route. castPage waits until the presentation's
 * StyleableWebView has loaded HTML, checks its base URL and returns the markup, from which the
 * tests read the title, the verse text and the justify-content value that places the verse.
 * tearDown removes the routes it added and stops the app.
 */
package com.jalrafen.audiobible.cast;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.TvCastTestSupport.addCastRoute;
import static com.jalrafen.audiobible.TvCastTestSupport.removeCastRoutes;
import static com.jalrafen.audiobible.TvCastTestSupport.startCastSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;

import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest
{
    private CastManager _castManager;
    private MediaRouter.RouteInfo _route;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        AppStart.screen(MainActivity.class).findViewById(R.id.main_tab_bible).performClick();
        _castManager = Managers.get(CastManager.class);
        _route = addCastRoute("living-room", "Living room TV");
    }

    @After
    public void tearDown()
    {
        removeCastRoutes();
        AppStart.stop();
    }

    /** The page the Cast screen shows, once it has one. */
    private static String castPage(Presentation screen)
    {
        StyleableWebView text = screen.findViewById(R.id.cast_presentation_text_view);
        // The page is loaded after the session starts, so castPage waits for it; the trailing "/"
        // of the base URL lets relative paths resolve inside the Bible's html folder.
        waitFor("the verse on the Cast screen", () -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(text).getLastLoadDataWithBaseURL();
        assertEquals("file://" + Library.manager().getCurrentBible().getHtmlPath() + "/", page.baseUrl);
        return page.data;
    }

    @Test
    public void thePlayersVerseIsCastToTheChosenRoute() throws Exception
    {
        _route.select();

        waitFor("casting", _castManager::isCasting);
        String page = castPage(startCastSession());

        // Group 1 captures the title text, since [^<]+ stops at the closing tag.
        Matcher title = Pattern.compile("<h2 class=\"second-screen-title\">([^<]+)</h2>").matcher(page);
        assertTrue(page, title.find());
        // The chapter opens at its first verse, which the player's Cast screen shows.
        assertEquals("Genesis 1:1", title.group(1));
        assertTrue(page, page.contains("In the beginning God created the heaven and the earth."));
        // Centred is the placement before the setting is changed.
        assertTrue(page, page.contains("justify-content:center"));
    }

    @Test
    public void theVerseMovesWhereTheSettingPutsIt() throws Exception
    {
        _route.select();
        waitFor("casting", _castManager::isCasting);
        Presentation screen = startCastSession();
        castPage(screen);

        UserSettings.setString("secondScreenTextPosition", "top");

        // Changing the setting reloads the page, so the test waits for a page containing
        // flex-start rather than checking at once.
        waitFor("the verse at the top", () -> castPage(screen).contains("justify-content:flex-start"));
    }

    @Test
    public void castingStopsWhenTheRouteGoes() throws Exception
    {
        _route.select();
        waitFor("casting", _castManager::isCasting);
        Presentation screen = startCastSession();

        // Selecting the default route deselects the cast route, which should end casting and
        // dismiss the Presentation.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getDefaultRoute().select();

        waitFor("the Cast screen to close", () -> !screen.isShowing());
        assertFalse(_castManager.isCasting());
    }
}
