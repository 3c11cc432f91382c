/*
 * Drives the account-creation screen: each test fills its text fields, presses the create button,
 * and then checks either the dialog that comes back or the field error. setUp launches the app
 * from its launcher intent and opens a fresh screen, and tearDown closes it, so every test starts
 * from the same state. The requests are checked through StubServerRule: lastRequest gives a map
 * whose "body" entry is the JSON that was sent, and requestCount shows whether a request was made
 * at all.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.login.LoginTestSupport.PASSWORD;
import static com.jalrafen.audiobible.login.LoginTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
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
public class FSAccountCreatorActivityTest
{
    private FSAccountCreatorActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        _activity = AppStart.open(FSAccountCreatorActivity.class, null).get();
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    /**
     * All ids passed here are text fields; any other view would fail the cast.
     */
    private void fill(int id, String text)
    {
        ((EditText) _activity.findViewById(id)).setText(text);
    }

    @Test
    public void createsAnAccountThatCanThenSignIn() throws Exception
    {
        // System.nanoTime makes the address new on every run, so the create succeeds. The
        // address-in-use test does the opposite and reuses LoginTestSupport.EMAIL.
        String email = "creator" + System.nanoTime() + "@example.com";
        fill(R.id.account_email, email);
        fill(R.id.account_password, PASSWORD);
        fill(R.id.account_user_name, "creator" + System.nanoTime());
        fill(R.id.account_first_name, "Carl");
        fill(R.id.account_last_name, "Creator");
        _activity.findViewById(R.id.account_create_button).performClick();

        // null is passed because no dialog has been shown before this one.
        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.account_created_you_may_login_msg), shadowOf(message).getMessage().toString());
        JSONObject sent = new JSONObject(StubServerRule.lastRequest("/CreateAccount").get("body"));
        assertEquals("Carl", sent.getString("FirstName"));
        // No promo code was entered, so the body must leave the key out entirely rather than send
        // an empty value.
        assertFalse(sent.has("promoCode"));
        // Confirming the success dialog is what closes the screen. idle runs the queued
        // main-thread work before isFinishing is checked.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertTrue(_activity.isFinishing());

        // Signing in with the new credentials proves that the account exists, and that its first
        // name reaches the session.
        LoginTestSupport.signIn(email, PASSWORD);
        assertEquals("Carl", LoginManager.manager().getUserSession().getFirstName());
    }

    @Test
    public void anAddressInUseShowsTheServersMessageAndStays() throws Exception
    {
        fill(R.id.account_email, LoginTestSupport.EMAIL);
        fill(R.id.account_password, PASSWORD);
        fill(R.id.account_user_name, "someone" + System.nanoTime());
        _activity.findViewById(R.id.account_create_button).performClick();

        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.emailaddress_exists), shadowOf(message).getMessage().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        // Unlike success, dismissing the server's error must leave the screen open so the address
        // can be changed.
        assertFalse(_activity.isFinishing());
    }

    @Test
    public void missingUserNameIsRefusedBeforeAnyRequest() throws Exception
    {
        // Taking the count before the click lets the test prove that validation refused the form
        // locally: the count must be unchanged when the user name is blank.
        int before = StubServerRule.requestCount("/CreateAccount");
        fill(R.id.account_email, "someone@example.com");
        fill(R.id.account_password, PASSWORD);
        _activity.findViewById(R.id.account_create_button).performClick();

        assertEquals(_activity.getString(R.string.error_field_required),
                ((EditText) _activity.findViewById(R.id.account_user_name)).getError().toString());
        assertEquals(before, StubServerRule.requestCount("/CreateAccount"));
    }
}
