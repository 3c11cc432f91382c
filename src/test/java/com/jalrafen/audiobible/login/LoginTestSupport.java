package com.jalrafen.audiobible.login;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.jalrafen.audiobible.manager.ManagerHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Accounts of the login server signed in, its messages and requests, for the tests of the app
 * started with AppStart.
 */
public final class LoginTestSupport
{
    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "psalm23";

    private LoginTestSupport()
    {
    }

    /** Makes the call with a callback, waits for its answer and fails unless it succeeded. */
    private static <T> void succeeds(Consumer<ManagerHelper.CallbackWithResult<T>> call)
    {
        AtomicReference<String> outcome = new AtomicReference<>();
        call.accept(new ManagerHelper.CallbackWithResult<T>()
        {
            @Override
            public void onSuccess(T result)
            {
                outcome.set("ok");
            }

            @Override
            public void onError(int nErrorCode, String error)
            {
                outcome.set("error " + nErrorCode + " " + error);
            }
        });
        waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get(), "ok".equals(outcome.get()));
    }

    /** Signs in through LoginManager and waits for the session. */
    public static void signIn(String email, String password)
    {
        LoginTestSupport.<Boolean>succeeds(callback -> LoginManager.manager().login(email, password, callback));
    }

    /** A new account on the login server (a new email each call), signed in. */
    public static String signInNewAccount()
    {
        String email = "member" + System.nanoTime() + "@example.com";
        LoginTestSupport.<String>succeeds(callback -> LoginManager.manager().createAccount(email, PASSWORD,
                "member" + System.nanoTime(), "Mary", "Member", null, null, callback));
        signIn(email, PASSWORD);
        return email;
    }

    /** The message dialog (not a progress dialog) shown after previous, once it shows. */
    public static AlertDialog awaitMessage(AlertDialog previous)
    {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Posts JSON to the login server as another device would, and returns the reply. */
    public static JSONObject post(String method, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://apps.vendor.example/LoginService/LoginService.svc/" + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
