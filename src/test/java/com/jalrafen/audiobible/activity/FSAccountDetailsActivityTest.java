/*
 * Exercises the account details screen for a signed-in user: showing and saving the profile,
 * changing the password, toggling email options, signing out, and the case with no user. setUp
 * signs in a brand-new account through LoginTestSupport before it opens the screen, so every test
 * sees a live session whose address is kept in _email. Each action is checked in the UI (dialogs,
 * check states, finishing) and also in the request body StubServerRule recorded. Several tests
 * also read LoginManager's session to confirm the local effect.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.login.LoginTestSupport.PASSWORD;
import static com.jalrafen.audiobible.login.LoginTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FSAccountDetailsActivityTest
{
    private String _email;
    private FSAccountDetailsActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        // The sign-in must come before opening. closesWithoutASignedInUser shows that the screen
        // finishes at once when nobody is signed in.
        _email = LoginTestSupport.signInNewAccount();
        _activity = AppStart.open(FSAccountDetailsActivity.class, null).get();
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    /**
     * Relies on findViewById's generic return type; every id passed here is an EditText.
     */
    private EditText field(int id)
    {
        return _activity.findViewById(id);
    }

    @Test
    public void showsTheProfileAndSavesChanges() throws Exception
    {
        assertEquals(_email, field(R.id.account_email).getText().toString());
        // Mary is the first name the account from signInNewAccount is expected to carry.
        assertEquals("Mary", field(R.id.account_first_name).getText().toString());

        field(R.id.account_first_name).setText("Martha");
        _activity.findViewById(R.id.account_save_button).performClick();

        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.account_updated_msg), shadowOf(message).getMessage().toString());
        // Saving must update the local session as well as the server.
        assertEquals("Martha", LoginManager.manager().getUserSession().getFirstName());
        JSONObject sent = new JSONObject(StubServerRule.lastRequest("/UpdateAccountSettings").get("body"));
        assertEquals("Martha", sent.getString("FirstName"));
        assertEquals(_email, sent.getString("EmailAddress"));
    }

    @Test
    public void changesThePasswordOnlyWithTheCurrentOne() throws Exception
    {
        // The wrong password is tried first and must be refused. The new-password field keeps its
        // value for the second attempt.
        field(R.id.account_current_password).setText("wrong-password");
        field(R.id.account_new_password).setText("psalm91");
        _activity.findViewById(R.id.account_change_password_button).performClick();
        AlertDialog refused = awaitMessage(null);
        assertEquals(_activity.getString(R.string.incorrect_password), shadowOf(refused).getMessage().toString());

        field(R.id.account_current_password).setText(PASSWORD);
        _activity.findViewById(R.id.account_change_password_button).performClick();
        // The refusal is passed in so the wait is for the next message, not the one already shown.
        AlertDialog changed = awaitMessage(refused);
        // The success text is compared as a literal, not through a string resource.
        assertEquals("Your password was changed.", shadowOf(changed).getMessage().toString());
        JSONObject sent = new JSONObject(StubServerRule.lastRequest("/ChangePassword").get("body"));
        assertEquals(_email, sent.getString("EmailAddress"));
        assertEquals("psalm91", sent.getString("NewPassword"));

        // Signing in with the new password confirms that the change reached the server.
        LoginTestSupport.signIn(_email, "psalm91");
    }

    @Test
    public void emailOptionsAreShownAndAChangeIsSent() throws Exception
    {
        LinearLayout options = _activity.findViewById(R.id.account_email_options);
        // The options are added as CheckBoxes after the screen opens, so the test waits until both
        // are present before reading them.
        waitFor(() -> options.getChildCount() == 2);
        CheckBox newsletter = (CheckBox) options.getChildAt(0);
        CheckBox newContent = (CheckBox) options.getChildAt(1);
        assertEquals("Monthly newsletter", newsletter.getText().toString());
        assertTrue(newsletter.isChecked());
        assertFalse(newContent.isChecked());

        int before = StubServerRule.requestCount("/SetEmailOptions");
        // Clicking the unchecked box turns it on and sends SetEmailOptions. The count from before
        // tells this new request apart from any earlier one.
        newContent.performClick();

        waitFor(() -> StubServerRule.requestCount("/SetEmailOptions") > before);
        JSONObject sent = new JSONObject(StubServerRule.lastRequest("/SetEmailOptions").get("body"));
        // The sent array carries every option, not only the changed one: index 1 is now on, and
        // index 0 keeps its earlier true state.
        assertTrue(sent.getJSONArray("EmailOptions").getJSONObject(1).getBoolean("enabled"));
        assertTrue(sent.getJSONArray("EmailOptions").getJSONObject(0).getBoolean("enabled"));
    }

    @Test
    public void signsOutAndCloses() throws Exception
    {
        // The token is read before sign-out, while the session still exists, so it can be matched
        // against the Logout body.
        String token = LoginManager.manager().getUserSession().getLoginToken();
        _activity.findViewById(R.id.account_sign_out_button).performClick();

        waitFor(() -> _activity.isFinishing());
        assertFalse(LoginManager.manager().isLoggedIn());
        assertEquals(token, new JSONObject(StubServerRule.lastRequest("/Logout").get("body")).getString("Token"));
    }

    @Test
    public void closesWithoutASignedInUser() throws Exception
    {
        LoginManager.manager().logout(null);
        // Waits for the logged-out state before opening the screen, so the check below does not
        // race the logout.
        waitFor(() -> !LoginManager.manager().isLoggedIn());

        // A fresh details screen opened with no session must finish immediately.
        assertTrue(AppStart.open(FSAccountDetailsActivity.class, null).get().isFinishing());
    }
}
