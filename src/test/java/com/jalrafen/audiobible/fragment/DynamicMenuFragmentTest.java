/*
 * Exercises the dynamic menu screen under Robolectric. Each test opens DynamicMenuActivity through
 * Screens, finds grid buttons by the text of their title views, taps them and checks the Intent
 * the activity started: its target class, action and extras. Tests that need an organization's
 * menu sign in with LoginTestSupport and then call joinOrganization, which swaps the embedded
 * default buttons for that organization's buttons. setUp puts the organization settings back to
 * the embedded default before each test, and tearDown rejoins "default" when a signed-in test left
 * another organization selected. Asynchronous work is run with MainLooper.idle and waitFor, and
 * server calls are confirmed with StubServerRule.lastRequest.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.activity.DailyReadingsActivity;
import com.jalrafen.audiobible.activity.DynamicMenuActivity;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.ItemsListActivity;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginTestSupport;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.widget.BannerRotatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicMenuFragmentTest extends MenuTestSupport
{
    /**
     * Prefix of every content URL the menus are expected to link to; feed, help, media and web
     * pages are checked as this prefix plus a path.
     */
    private static final String CONTENT = "https://content.vendor.example";


    /**
     * Reverts to the embedded default organization and then resets to it, so each test starts from
     * the default menu whatever an earlier test joined.
     */
    @Before
    public void setUp() throws Exception
    {
        OrganizationSettings.revertToEmbeddedDefaultOrg();
        OrganizationSettings.resetToDefaultOrg();
    }

    /**
     * The rejoin runs only when a LoginManager exists, a user is signed in and another
     * organization is selected; signed-out tests and tests that stayed on "default" skip it.
     */
    @After
    public void tearDown() throws Exception
    {
        if (LoginManager.manager() != null && LoginManager.manager().isLoggedIn() && !"default".equals(OrganizationSettings.getOrganizationID()))
        {
            joinOrganization("default");
        }
    }

    private DynamicMenuActivity open()
    {
        return open(new Intent(RuntimeEnvironment.getApplication(), DynamicMenuActivity.class));
    }

    /**
     * Taking an Intent lets a test pass its own action and extras, as the notification test does.
     */
    private DynamicMenuActivity open(Intent intent)
    {
        return Screens.open(DynamicMenuActivity.class, intent);
    }

    /**
     * Measures and lays out the RecyclerView at 1080 by 20000 pixels before returning it. Without
     * a layout pass it has no child views to read, and the tall height lets every item be bound.
     * For example, all 13 default buttons appear in getChildCount.
     */
    private static RecyclerView grid(Activity activity)
    {
        RecyclerView grid = activity.findViewById(R.id.dynamic_menu_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        return grid;
    }

    /**
     * Titles are collected in child order. Children with no title text view are skipped, so the
     * list holds only titled buttons.
     */
    private static List<String> buttonTitles(Activity activity)
    {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            TextView title = grid.getChildAt(i).findViewById(R.id.dynamic_menu_item_title_text_view);
            if (title != null)
            {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first child whose title equals the given text; contentEquals compares the
     * CharSequence directly. When nothing matches, the failure message lists the titles that are
     * shown.
     */
    private static View button(DynamicMenuActivity activity, String title)
    {
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            View child = grid.getChildAt(i);
            TextView text = child.findViewById(R.id.dynamic_menu_item_title_text_view);
            if (text != null && title.contentEquals(text.getText()))
            {
                return child;
            }
        }
        throw new AssertionError("no button " + title + " in " + buttonTitles(activity));
    }

    /**
     * performClick must return true, meaning a click listener handled the tap. idle runs the work
     * the listener posted. The result is the next started Intent, or null when the tap started no
     * activity, as with the redeem prompt while signed in.
     */
    private static Intent tap(DynamicMenuActivity activity, String title)
    {
        assertTrue(button(activity, title).performClick());
        MainLooper.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers the signed-in user with the given organization and blocks until either callback
     * runs. Both onSuccess and onError set the flag, so the wait ends in either case. The final
     * assertEquals is what fails when the join did not take effect. idle after the wait lets work
     * queued on the main looper run before callers read the grid.
     */
    private static void joinOrganization(String id) throws Exception
    {
        boolean[] done = new boolean[1];
        LoginManager.manager().registerOrganization(id, new ManagerHelper.CallbackWithResult<Boolean>()
        {
            @Override
            public void onSuccess(Boolean changed)
            {
                done[0] = true;
            }

            @Override
            public void onError(int code, String error)
            {
                done[0] = true;
            }
        });
        MainLooper.waitFor(() -> done[0]);
        MainLooper.idle();
        assertEquals(id, OrganizationSettings.getOrganizationID());
    }

    @Test
    public void theAppOpensOnTheHomeMenu()
    {
        // AppStart.screen gives the launch screen; a first button titled "Bible" shows that
        // MainActivity opens on the home menu grid.
        MainActivity main = AppStart.screen(MainActivity.class);
        assertNotNull(main);
        assertEquals("Bible", buttonTitles(main).get(0));
    }

    @Test
    public void theDefaultMenuShowsTheEmbeddedBannerAndButtons()
    {
        DynamicMenuActivity activity = open();

        // The 13 embedded default buttons, in grid order.
        assertEquals(List.of("Bible", "Daily Readings", "News", "Podcasts", "Videos", "Schedules", "Sermons", "Live Radio",
                "Store", "Account", "Redeem a Code", "Feedback", "Help"), buttonTitles(activity));
        BannerRotatorView banner = activity.findViewById(R.id.dynamic_menu_banner_rotator);
        assertNotNull(banner);

        // Clicking the banner opens WebActivity. Only the prefix of the URL is checked, so
        // anything after the page path is allowed.
        banner.performClick();
        MainLooper.idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith(CONTENT + "/welcome.html"));
    }

    @Test
    public void anOrganizationMenuReplacesTheDefaultMenuWhenSignedIn() throws Exception
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        joinOrganization("riverside-church");

        // The organization's menu replaces all 13 default buttons. "Explore" is not a
        // ConstraintLayout while "Videos" is, so the two buttons are inflated from different item
        // layouts.
        assertEquals(List.of("Explore", "Videos", "Members", "Members message", "Visit Grace Chapel", "Genesis"), buttonTitles(activity));
        assertFalse(button(activity, "Explore") instanceof ConstraintLayout);
        assertTrue(button(activity, "Videos") instanceof ConstraintLayout);

        // The Videos button opens the video category list in the "stacked" style.
        Intent categories = tap(activity, "Videos");
        assertEquals(ItemsListActivity.class.getName(), categories.getComponent().getClassName());
        assertEquals("stacked", categories.getStringExtra("style"));
        assertEquals(FeedType.MEDIA_VIDEO_CATEGORY, categories.getSerializableExtra("type"));
    }

    @Test
    public void feedButtonsOpenTheFeedList()
    {
        DynamicMenuActivity activity = open();

        Intent news = tap(activity, "News");
        assertEquals(ItemsListActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(CONTENT + "/feeds/news.xml", news.getStringExtra("feed"));
        assertEquals(FeedType.NEWS, news.getSerializableExtra("type"));
        assertEquals("News", news.getStringExtra("title"));
        // getBooleanExtra defaults to false here, so the assertion fails if the readability extra
        // is absent.
        assertTrue(news.getBooleanExtra("readability", false));

        Intent schedules = tap(activity, "Schedules");
        assertEquals(FeedType.SCHEDULE_CATEGORY, schedules.getSerializableExtra("type"));
    }

    @Test
    public void screenButtonsOpenTheirScreens()
    {
        DynamicMenuActivity activity = open();

        assertEquals(DailyReadingsActivity.class.getName(), tap(activity, "Daily Readings").getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), tap(activity, "Feedback").getComponent().getClassName());
        assertEquals(ResourceStoreActivity.class.getName(), tap(activity, "Store").getComponent().getClassName());
        // While signed out, Account opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), tap(activity, "Account").getComponent().getClassName());

        Intent sermons = tap(activity, "Sermons");
        assertEquals(SermonsActivity.class.getName(), sermons.getComponent().getClassName());
        assertEquals("sermons", sermons.getStringExtra("PACKAGE_ID"));
        assertEquals("Sermons", sermons.getStringExtra("TITLE"));

        // The Bible button does not open a separate screen: it starts MainActivity with the
        // "newPosition" action.
        Intent player = tap(activity, "Bible");
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("newPosition", player.getAction());

        Intent help = tap(activity, "Help");
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(CONTENT + "/help.html", help.getStringExtra("url"));

        Intent live = tap(activity, "Live Radio");
        assertEquals(MediaPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(CONTENT + "/media/live.m3u", live.getStringExtra("audioURL"));
        assertEquals("Live Radio", live.getStringExtra("mediaTitle"));
        // The live flag defaults to false, so a missing extra fails the test.
        assertTrue(live.getBooleanExtra("liveFeed", false));
    }

    @Test
    public void aSignInActionWhileSignedOutOpensSignIn()
    {
        DynamicMenuActivity activity = open();

        Intent intent = tap(activity, "Redeem a Code");

        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // While signed out, the redeem action goes to sign-in and shows no code prompt, so no
        // alert dialog exists.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRedeemedCodeJoinsItsOrganization()
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);

        // While signed in, the same button starts no activity (tap returns null). Instead it shows
        // a dialog whose edit_text field takes the code.
        assertNull(tap(activity, "Redeem a Code"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edit_text)).setText("RIVERSIDE2024");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String accepted = activity.getString(R.string.redeem_code_success_msg);
        // Redemption finishes asynchronously, so the test waits until the latest dialog shows the
        // success message before checking the joined organization.
        MainLooper.waitFor(() -> accepted.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("riverside-church", OrganizationSettings.getOrganizationID());
    }

    @Test
    public void aPurchaseGatedActionUnpaidRunsItsFailureVariant() throws Exception
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        joinOrganization("riverside-church");

        // The click is followed by Screens.waitForStart rather than getNextStartedActivity,
        // because the start comes after a server call. The CheckItemOwned request carrying the
        // session's login token shows that ownership was checked before PurchaseActivity opened
        // with the SKU.
        assertTrue(button(activity, "Members message").performClick());
        Intent intent = Screens.waitForStart();

        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("riverside_members", intent.getStringExtra("SKU"));
        assertNotNull(StubServerRule.lastRequest("/CheckItemOwned/" + LoginManager.manager().getUserSession().getLoginToken()));
    }

    @Test
    public void anExchangedLinkOpensSignedInTheWebScreen() throws Exception
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        joinOrganization("riverside-church");

        // The web screen opens only after the server exchanges the link, as the ExchangeUrl
        // request shows. The URL it opens carries an fsx query parameter after the protected page
        // path.
        assertTrue(button(activity, "Members").performClick());
        Intent intent = Screens.waitForStart();

        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(CONTENT + "/protected/members.html?fsx="));
        assertNotNull(StubServerRule.lastRequest("/ExchangeUrl/members"));
    }

    @Test
    public void theChangeOrganizationButtonJoinsThatOrganizationAndGetsItsRecommendedBible() throws Exception
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        joinOrganization("riverside-church");

        // The returned Intent is ignored. The switch to the new organization is asynchronous, so
        // the test waits on the organization name and then checks the id.
        tap(activity, "Visit Grace Chapel");

        MainLooper.waitFor(() -> "Grace Chapel".equals(OrganizationSettings.getOrganizationName()));
        assertEquals("grace-chapel", OrganizationSettings.getOrganizationID());
        // Its menu recommends a Bible for the app language: the main screen downloads, installs and selects it.
        // The library clears its selection for a moment while it reloads after the install.
        MainLooper.waitFor(() ->
        {
            Bible bible = Library.manager().getCurrentBible();
            return bible != null && "kjvstudy".equals(bible.getIdentifier());
        });
        // Its home menu has buttons of its own.
        List<String> titles = buttonTitles(activity);
        // Passing titles.toString() as the message shows the actual buttons if the check fails.
        assertTrue(titles.toString(), titles.contains("Bible") && !titles.contains("Visit Grace Chapel"));
    }

    @Test
    public void theJumpButtonOpensThePlayerAtItsPosition() throws Exception
    {
        DynamicMenuActivity activity = open();
        LoginTestSupport.signIn(LoginTestSupport.EMAIL, LoginTestSupport.PASSWORD);
        joinOrganization("riverside-church");

        Intent intent = tap(activity, "Genesis");

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("newPosition", intent.getAction());
        // The jump button passes its position as the positionStart parcel along with the
        // "newPosition" action.
        assertNotNull(intent.getParcelableExtra("positionStart"));
    }

    @Test
    public void theResumeCardReopensThePlaylistWhereItStopped() throws Exception
    {
        // Saving this playlist's uuid as currentPlaylist, playback state 1, section 1 and item 0
        // makes the menu show a resume card for it.
        String uuid = "3f1c2b7a-0d4e-4a11-9b65-1c2d3e4f5a01";
        // The playlist has two sections, "Day one" and "Day two". With the saved section index 1,
        // counted from zero, the card names "Day two".
        Playlist playlist = new Playlist("<playlist><version>2.1</version><name>In the beginning</name><uuid>" + uuid + "</uuid>"
                + "<playlistSections><section><name>Day one</name><completed>0</completed><sectionVerses><v><text>0.0.0</text></v></sectionVerses></section>"
                + "<section><name>Day two</name><completed>0</completed><sectionVerses><v><text>0.0.5</text></v></sectionVerses></section></playlistSections></playlist>");
        Managers.get(UserContentManager.class).addPlaylist(playlist);
        UserSettings.setString("currentPlaylist", uuid);
        UserSettings.setInt("currentPlaybackState", 1);
        UserSettings.setInt(uuid + "_section", 1);
        UserSettings.setInt(uuid + "_item", 0);

        DynamicMenuActivity activity = open();
        RecyclerView grid = grid(activity);
        View card = null;
        // The card is found as the child holding the recent-playlist title view; if several match,
        // the last one is kept.
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            if (grid.getChildAt(i).findViewById(R.id.dynamic_menu_recent_playlist_title) != null)
            {
                card = grid.getChildAt(i);
            }
        }
        assertNotNull(card);
        assertEquals("Day two", ((TextView) card.findViewById(R.id.dynamic_menu_recent_playlist_section)).getText().toString());

        // The Intent is read right after the click without idle, so the card starts the activity
        // within the click itself.
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPlaylist", intent.getAction());
        assertEquals(uuid, intent.getStringExtra("playlistUUID"));
        // The saved section index is passed on as playlistSection; the default of -1 makes a
        // missing extra fail.
        assertEquals(1, intent.getIntExtra("playlistSection", -1));
    }

    @Test
    public void aMenuActionNotificationRunsItsAction()
    {
        // Builds the Intent a remote message opens: the REMOTE_MESSAGE_OPEN_ACTIVITY action, type
        // "menuaction", and action, value and title extras. Opening the activity runs the
        // feed-news action with the notification's title in place of the button's.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicMenuActivity.class);
        intent.setAction(FSMessageProvider.REMOTE_MESSAGE_OPEN_ACTIVITY);
        intent.putExtra("type", "menuaction");
        intent.putExtra("title", "Camp news");
        intent.putExtra("action", "feed-news");
        intent.putExtra("value", CONTENT + "/feeds/news.xml");

        DynamicMenuActivity activity = open(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Camp news", started.getStringExtra("title"));
        // After handling, the activity's Intent no longer carries the action; this check pins that
        // behaviour.
        assertNull(activity.getIntent().getAction());
    }
}
