/*
 * Checks LoginManager and its helpers against the stub login server started with the app. Outcome
 * turns any callback into a value that await() polls for, so each asynchronous call reads as a
 * plain result or as "error <code> <message>". The tests cover the startup token check, a refused
 * licence check, listing and downloading app content, the mapping from server codes to messages,
 * and how NetworkHelper splits a reply into errorCode, errorMessage and data.
 */
package com.jalrafen.audiobible.login;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static com.jalrafen.audiobible.login.LoginTestSupport.EMAIL;
import static com.jalrafen.audiobible.login.LoginTestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.AppContent.PackageDataContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest
{
    /**
     * The server ID of this app, placed in the raw request paths and queries below.
     */
    private static final String APP = LoginManagerHelper.getAppLoginServerID();

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    /** Collects one callback's outcome: its result, or "error <code> <message>". */
    private static class Outcome<T> implements ManagerHelper.CallbackWithResult<T>, ManagerHelper.Callback
    {
        /**
         * A null value means no answer yet. The AtomicReference makes the answer set by a callback
         * visible to the polling test thread.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T result)
        {
            // A null result is stored as the string "null" so that await() still ends.
            value.set(result == null ? "null" : result);
        }

        @Override
        public void onSuccess()
        {
            value.set("ok");
        }

        @Override
        public void onError(int nErrorCode, String error)
        {
            value.set("error " + nErrorCode + " " + error);
        }

        Object await() throws InterruptedException
        {
            // Returns whichever callback fired first. Later callbacks overwrite the value, but it
            // has already been read.
            waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    private static String text(int id)
    {
        // Expected messages come from the app's string resources, so the asserts keep matching
        // whatever text the resources hold.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startupSessionCheckKeepsAValidTokenAndDropsAnInvalidOne() throws Exception
    {
        LoginTestSupport.signIn(EMAIL, PASSWORD);
        Outcome<Void> valid = new Outcome<>();
        LoginManager.manager().verifyLogin(valid);
        assertEquals("ok", valid.await());
        assertTrue(LoginManager.manager().isLoggedIn());

        // The stored token is swapped for one the server rejects. postInitialize then runs the
        // startup check, which drops the session; that happens asynchronously, hence the wait.
        LoginManager.manager().getUserSession().setLoginToken("expired-token");
        LoginManager.manager().postInitialize();

        waitFor(() -> !LoginManager.manager().isLoggedIn());
        // The token is sent as the last path segment of verifylogin, so the request can be found
        // by that suffix.
        assertEquals("/LoginService/LoginService.svc/verifylogin/expired-token", StubServerRule.lastRequest("/expired-token").get("path"));
        assertEquals("default", OrganizationSettings.getOrganizationID());
        // Logging out keeps the preference key but empties the stored token, so the value is ""
        // rather than the null default.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("fslm", Context.MODE_PRIVATE).getString("kLoginTokenKey", null));
    }

    @Test
    public void theLicenceCheckIsRefused() throws Exception
    {
        Outcome<Pair<String, Boolean>> outcome = new Outcome<>();
        LoginManager.manager().checkForAvailableLicense("Bible_kjv_android", outcome);

        // The answer is a Pair of the product asked for and whether a licence is available: here
        // ("Bible_kjv_android", false).
        Pair<?, ?> answer = (Pair<?, ?>) outcome.await();
        assertEquals("Bible_kjv_android", answer.first);
        assertEquals(false, answer.second);
        assertTrue(StubServerRule.lastRequest("/0000").get("query").contains("p=Bible_kjv_android"));
    }

    @Test
    public void appContentListsItsTypeAndDownloadsAnItem() throws Exception
    {
        Outcome<List<PackageDataContentItem>> list = new Outcome<>();
        LoginManager.manager().getAppContentList("application/fs.bible.package.data", null, list);
        List<?> items = (List<?>) list.await();
        assertEquals(1, items.size());
        PackageDataContentItem item = (PackageDataContentItem) items.get(0);
        assertEquals("package-data-1", item.getId());

        ProgressOutcome<PackageDataContentItem> download = new ProgressOutcome<>();
        // getAppContentItem returns the local path at once. await() waits for the final result,
        // which is the same item, before the file is read.
        String path = LoginManager.manager().getAppContentItem(item, download);
        assertEquals(item, download.await());
        assertEquals("package-data-1.json", new File(path).getName());
        assertEquals("{\"packages\":[]}\n", Files.readString(new File(path).toPath()));
        // After the download, the item records the same path as its local file.
        assertEquals(path, item.getLocalFile());

        Outcome<List<AppContentItem>> none = new Outcome<>();
        LoginManager.manager().getAppContentList("application/fs.nothing", null, none);
        // A content type with no items ends in onError with code -2 instead of an empty list.
        assertTrue(none.await().toString().startsWith("error -2 "));
    }

    /**
     * The start and progress callbacks are ignored, so only the final success or error is
     * recorded.
     */
    private static class ProgressOutcome<T> extends Outcome<T> implements ManagerHelper.CallbackWithProgressAndResult<T>
    {
        @Override
        public void onStart(T result)
        {
        }

        @Override
        public void onProgress(T result, float percent)
        {
        }
    }

    @Test
    public void serverCodesMapToTheirMessages()
    {
        // Codes 11, 21 and 33 map to their own strings, and 0 keeps the server's text. 1000
        // becomes the network error, while 404 and -1 fall through to the unknown-error string.
        assertEquals(text(R.string.incorrect_password), LoginManagerHelper.getMessageFromServerCode(11, "Incorrect password"));
        assertEquals(text(R.string.user_account_not_verified), LoginManagerHelper.getMessageFromServerCode(21, "x"));
        assertEquals(text(R.string.redemption_code_already_redeemed), LoginManagerHelper.getMessageFromServerCode(33, "x"));
        assertEquals("Missing client info", LoginManagerHelper.getMessageFromServerCode(0, "Missing client info"));
        assertEquals(text(R.string.network_error), LoginManagerHelper.getMessageFromServerCode(1000, "x"));
        assertEquals(text(R.string.server_unknown_error), LoginManagerHelper.getMessageFromServerCode(404, "Not Found"));
        assertEquals(text(R.string.server_unknown_error), LoginManagerHelper.getMessageFromServerCode(-1, "x"));
    }

    @Test
    public void theEnvelopeDecidesErrorsAndData() throws Exception
    {
        NetworkHelper.ServiceResponse ok = NetworkHelper.sendGETRequestToServer("checkforavailablelicense/0000?a=" + APP + "&p=x&d=y");
        assertFalse(ok.isError());
        // A successful envelope has no error, and its payload is in data.
        assertFalse(ok.data.getBoolean("licenseAvailable"));

        NetworkHelper.ServiceResponse refused = NetworkHelper.sendPOSTRequestToServer("Login",
                new JSONObject().put("EmailAddress", EMAIL).put("Password", "wrong-one"));
        // A server error sets errorCode and errorMessage, the message already mapped through
        // getMessageFromServerCode, and leaves data null.
        assertEquals(11, refused.errorCode);
        assertEquals(text(R.string.incorrect_password), refused.errorMessage);
        assertNull(refused.data);

        NetworkHelper.ServiceResponse missing = NetworkHelper.sendGETRequestToServer("NoSuchMethod");
        // An unknown method gives an HTTP 404, reported as errorCode 404 with no data.
        assertEquals(404, missing.errorCode);
        assertNull(missing.data);

        NetworkHelper.ServiceResponse notEnvelope = NetworkHelper.sendGETRequestToServer("GetAppContentItem/" + APP + "?id=package-data-1&t=&u=");
        // GetAppContentItem returns the file itself, not an envelope, and reading it as one yields
        // errorCode 123.
        assertEquals(123, notEnvelope.errorCode);

        // Organization details come from a separate org server through its own request method.
        NetworkHelper.ServiceResponse orgs = NetworkHelper.sendGETRequestToOrgServer("getorgdetails?a=" + APP + "&c=grace-chapel");
        assertEquals("Grace Chapel", orgs.data.getJSONObject("orgDetail").getString("name"));
    }
}
