/*
 * Checks the main screen's user-content tab, a list whose first card is an account header and
 * whose later rows open content screens. setUp taps the tab, idles and takes the list from the
 * UserContentFragment's view; header() reads a TextView in that first card. The signed-out test
 * checks the header labels and that the Bookmarks row starts BookmarksActivity. The signed-in test
 * logs in through UserContentTestApp, waits for the header to show the account, and signs out with
 * the header's secondary button.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BookmarksActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.UserContentScreens;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentTestApp;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserContentFragmentTest {
    private MainActivity _activity;
    private RecyclerView _list;

    /** The main screen's user-content tab. */
    @Before
    public void setUp() throws Exception {
        AppStart.launch(AppStart.launcherIntent());
        _activity = AppStart.screen(MainActivity.class);
        _activity.findViewById(R.id.main_tab_user_content).performClick();
        MainLooper.idle();
        for (Fragment fragment : _activity.getSupportFragmentManager().getFragments()) {
            // If no UserContentFragment is found, _list stays null and every test fails in
            // header().
            if (fragment instanceof UserContentFragment) {
                _list = UserContentScreens.list(fragment.requireView());
            }
        }
        UserContentScreens.dropStartedActivities(_activity);
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /**
     * Card 0 is the account header. Buttons are TextViews, so the same reader returns button
     * labels too.
     */
    private String header(int id) {
        return ((TextView) UserContentScreens.card(_list, 0).findViewById(id)).getText().toString();
    }

    @Test
    public void signedOutHubOffersSignInAndOpensTheContentLists() {
        // Signed out, the email line is empty and the two buttons offer sign-in and account
        // creation.
        assertEquals("", header(R.id.user_content_email_text_view));
        assertEquals("Sign in", header(R.id.user_content_primary_action_button));
        assertEquals("Create", header(R.id.user_content_secondary_action_button));

        // The loop starts at 1 to skip the header card and finds the Bookmarks row by its text, so
        // it does not depend on the row order.
        for (int position = 1; position < _list.getAdapter().getItemCount(); position++) {
            if (UserContentScreens.text(_list, position, R.id.list_item_text_view).equals("Bookmarks")) {
                UserContentScreens.click(_list, position, 0);
            }
        }
        // If no row reads "Bookmarks", nothing is started and getNextStartedActivity returns null,
        // failing here with NullPointerException.
        assertEquals(BookmarksActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInHubShowsTheAccountAndSignsOut() {
        UserSettings.setBoolean("contentSyncEnabled", false);
        UserContentTestApp.login();
        // The header is updated after login completes, not during the call, so the test polls
        // until the email appears.
        waitFor(() -> header(R.id.user_content_email_text_view).equals("reader@example.com"));
        assertEquals("Account", header(R.id.user_content_primary_action_button));

        ((Button) UserContentScreens.card(_list, 0).findViewById(R.id.user_content_secondary_action_button)).performClick();

        // After the sign-out click, the manager first reports logged out, and only then is the
        // header relabelled. The two waits follow that order.
        waitFor(() -> !LoginManager.manager().isLoggedIn());
        waitFor(() -> header(R.id.user_content_primary_action_button).equals("Sign in"));
        assertFalse(LoginManager.manager().isLoggedIn());
    }
}
