package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The app started from its launcher intent (real managers, the stand-in server), and waiting for
 * the login server's answers.
 */
public final class LoginTestSupport
{
    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "psalm23";

    private LoginTestSupport()
    {
    }

    public static void startApp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Signs in through LoginManager and waits for the session. */
    public static void signIn(String email, String password) throws InterruptedException
    {
        AtomicReference<String> outcome = new AtomicReference<>();
        LoginManager.manager().login(email, password, new ManagerHelper.CallbackWithResult<Boolean>()
        {
            @Override
            public void onSuccess(Boolean firstLogin)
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

    /** A new account on the login server (a new email each call), signed in. */
    public static String signInNewAccount() throws InterruptedException
    {
        String email = "member" + System.nanoTime() + "@example.com";
        AtomicReference<String> outcome = new AtomicReference<>();
        LoginManager.manager().createAccount(email, PASSWORD, "member" + System.nanoTime(), "Mary", "Member", null, null,
                new ManagerHelper.CallbackWithResult<String>()
                {
                    @Override
                    public void onSuccess(String status)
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
        signIn(email, PASSWORD);
        return email;
    }

    /** How many requests the stand-in server got whose path ends with pathEnd. */
    public static int requestCount(String pathEnd)
    {
        int count = 0;
        for (Map<String, String> request : StubServerRule.requests())
        {
            count += request.get("path").endsWith(pathEnd) ? 1 : 0;
        }
        return count;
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
