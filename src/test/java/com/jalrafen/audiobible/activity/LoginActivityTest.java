/*
 * Tests for the sign-in screen against a stub server. Before each test the app is launched, any
 * session left from an earlier test is logged out and waited away, and a fresh LoginActivity is
 * opened. A test fills the email and password fields, clicks a button, then waits for the screen
 * to finish or for a message dialog through awaitMessage. Results are checked in LoginManager's
 * session and in the JSON bodies the stub recorded for each request path. One test draws the
 * window with native graphics to check that the forgot-password button stands out from its
 * background.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.login.LoginTestSupport.EMAIL;
import static com.jalrafen.audiobible.login.LoginTestSupport.PASSWORD;
import static com.jalrafen.audiobible.login.LoginTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    /**
     * The screen under test, opened anew before each test.
     */
    private LoginActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        // A session can outlive a test inside LoginManager, and logout completes asynchronously,
        // so the wait is needed before the login screen is opened.
        if (LoginManager.manager().isLoggedIn())
        {
            LoginManager.manager().logout(null);
            waitFor(() -> !LoginManager.manager().isLoggedIn());
        }
        _activity = AppStart.open(LoginActivity.class, null).get();
    }

    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    /**
     * Only fills the fields; the caller clicks the button it is testing.
     */
    private void enter(String email, String password)
    {
        ((EditText) _activity.findViewById(R.id.email)).setText(email);
        ((EditText) _activity.findViewById(R.id.password)).setText(password);
    }

    /** The message dialog that answers the request (the busy dialog is gone by then). */
    @Test
    public void signsInWithTheAccountAndCloses() throws Exception
    {
        enter(EMAIL, PASSWORD);
        _activity.findViewById(R.id.email_sign_in_button).performClick();

        waitFor(() -> _activity.isFinishing());
        assertTrue(LoginManager.manager().isLoggedIn());
        assertEquals("reader", LoginManager.manager().getUserSession().getUserName());
        assertEquals("1001", LoginManager.manager().getUserSession().getClientID());
        // The stub keeps the body of the last request to each path; a first attempt is sent with
        // forceLogout false.
        JSONObject sent = new JSONObject(StubServerRule.lastRequest("/Login").get("body"));
        assertEquals(EMAIL, sent.getString("EmailAddress"));
        assertFalse(sent.getBoolean("forceLogout"));
    }

    @Test
    public void wrongPasswordShowsTheServerCodesMessage() throws Exception
    {
        enter(EMAIL, "not-the-password");
        _activity.findViewById(R.id.email_sign_in_button).performClick();

        // The server's answer appears as a message dialog with the localised incorrect-password
        // text, while the screen stays open and no one is signed in.
        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.incorrect_password), shadowOf(message).getMessage().toString());
        assertFalse(_activity.isFinishing());
        assertFalse(LoginManager.manager().isLoggedIn());
    }

    @Test
    public void emptyOrShortFieldsAreRefusedBeforeAnyRequest() throws Exception
    {
        // Counting /Login requests first proves that the refused attempts below never reach the
        // server.
        int before = StubServerRule.requestCount("/Login");

        enter("", PASSWORD);
        _activity.findViewById(R.id.email_sign_in_button).performClick();
        EditText email = _activity.findViewById(R.id.email);
        // An empty email is flagged on the field itself.
        assertEquals(_activity.getString(R.string.error_field_required), email.getError().toString());

        // The five-character password is refused as invalid; once a valid email is entered, the
        // email field's error is cleared.
        enter(EMAIL, "12345");
        _activity.findViewById(R.id.email_sign_in_button).performClick();
        EditText password = _activity.findViewById(R.id.password);
        assertEquals(_activity.getString(R.string.error_invalid_password), password.getError().toString());
        assertNull(email.getError());

        // Idling lets any request the clicks might have posted reach the stub before counting
        // again.
        MainLooper.idle();
        assertEquals(before, StubServerRule.requestCount("/Login"));
    }

    @Test
    public void unverifiedAccountOffersToResendTheConfirmationToThatAddress() throws Exception
    {
        // The stub answers this address as an account that is not yet verified.
        enter("newcomer@example.com", PASSWORD);
        _activity.findViewById(R.id.email_sign_in_button).performClick();

        AlertDialog prompt = awaitMessage(null);
        assertEquals(_activity.getString(R.string.account_not_verified_msg_title), shadowOf(prompt).getTitle().toString());
        // Accepting the prompt asks the server to resend the confirmation to the address that was
        // entered.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog sent = awaitMessage(prompt);
        assertEquals(_activity.getString(R.string.account_verification_msg_resent_title), shadowOf(sent).getTitle().toString());
        assertEquals("A new confirmation email was sent to newcomer@example.com.", shadowOf(sent).getMessage().toString());
        assertEquals("newcomer@example.com",
                new JSONObject(StubServerRule.lastRequest("/ResendAccountConfirmation").get("body")).getString("EmailAddress"));
    }

    @Test
    public void tooManyDevicesRetriesWithTheOtherLoginsCleared() throws Exception
    {
        // Signing in first under another device id makes the next sign-in exceed the stub's device
        // limit.
        JSONObject otherDevice = LoginTestSupport.post("Login",
                new JSONObject().put("EmailAddress", EMAIL).put("Password", PASSWORD).put("DeviceID", "other-tablet"));
        assertFalse(otherDevice.getBoolean("Error"));

        enter(EMAIL, PASSWORD);
        _activity.findViewById(R.id.email_sign_in_button).performClick();

        AlertDialog prompt = awaitMessage(null);
        assertEquals(_activity.getString(R.string.error_too_many_logins), shadowOf(prompt).getTitle().toString());
        // The positive button retries the login with forceLogout true, which signs in and closes
        // the screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> _activity.isFinishing());
        assertTrue(LoginManager.manager().isLoggedIn());
        assertTrue(new JSONObject(StubServerRule.lastRequest("/Login").get("body")).getBoolean("forceLogout"));
    }

    /** The most that a pixel of the drawn button stands out from the colour at its corner (its background). */
    private double drawnContrast(View button)
    {
        // Draws the whole window into a bitmap; real pixels need the NATIVE graphics mode set on
        // the calling test.
        View root = _activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The pixel one step inside the button's top-left corner is taken as the background
        // colour.
        int background = window.getPixel(at[0] + 1, at[1] + 1);
        // Starts at 1 because the contrast of a colour with itself is 1, the lowest ratio
        // calculateContrast gives.
        double most = 1;
        for (int x = at[0]; x < at[0] + button.getWidth(); x++)
        {
            for (int y = at[1]; y < at[1] + button.getHeight(); y++)
            {
                most = Math.max(most, ColorUtils.calculateContrast(window.getPixel(x, y), background));
            }
        }
        return most;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forgotPasswordAsksTheServerForTheAddressInTheField() throws Exception
    {
        // A ratio of at least 3 somewhere inside the button means its drawn content is
        // distinguishable from its background.
        assertTrue(drawnContrast(_activity.findViewById(R.id.forgot_password_button)) >= 3);

        ((EditText) _activity.findViewById(R.id.email)).setText("");
        _activity.findViewById(R.id.forgot_password_button).performClick();
        // An empty email here produces a toast rather than a field error.
        assertEquals(_activity.getString(R.string.error_field_required), ShadowToast.getTextOfLatestToast());

        ((EditText) _activity.findViewById(R.id.email)).setText(EMAIL);
        _activity.findViewById(R.id.forgot_password_button).performClick();

        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.account_information_msg_title), shadowOf(message).getTitle().toString());
        // The message names the address the account is registered under.
        assertEquals("Instructions to reset your password were sent to reader@example.com.", shadowOf(message).getMessage().toString());
    }

    @Test
    public void createAccountButtonOpensTheAccountCreator()
    {
        _activity.findViewById(R.id.create_account_button).performClick();
        // The button only starts the account creator; no request is made.
        assertEquals(FSAccountCreatorActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
    }
}
