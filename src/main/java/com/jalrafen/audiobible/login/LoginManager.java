/*
 * Manages the user's account session with a remote login service and keeps organization branding,
 * purchases, user content and downloadable app content in step with it. Almost every public
 * operation first checks NetworkUtils.isConnected and reports code 1000 with a localized message
 * when offline. Otherwise it passes a lambda to the inherited doWork helper, which builds a
 * request (usually from getDefaultParameters), sends it through NetworkHelper and answers through
 * handleCallback, handleCallbackWithResult or handleCallbackError. Session data lives in
 * getUserSession(), while organization data is written to OrganizationSettings by
 * updateOrganization and checkForUpdatedDefaultMenu, and listeners are notified after each change.
 * initialize registers a local broadcast receiver so that an "enteredForeground" broadcast
 * rechecks organization data, and shutdown unregisters it.
 */
package com.jalrafen.audiobible.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.AppContent.PackageDataContentItem;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.FSImageCache;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IManager hooks initialize, postInitialize, doUpdate and shutdown. Callers reach
 * the shared instance through manager(), and each request method below reports its outcome
 * asynchronously through the callback it is given unless noted otherwise.
 */
public class LoginManager extends LoginManagerHelper implements IManager
{
    /**
     * Looks the instance up in the Managers registry rather than creating one, so code such as
     * addLoginDetailsToUrlParams, which calls manager() on itself, sees the same session object.
     */
    public static LoginManager manager() { return Managers.get(LoginManager.class); }

    /**
     * Sent as the v query value on every organization request (RegisterOrganization,
     * GetOrganization, GetOrgAssets, getorgdetails and GetOrgList), so all of them ask for the
     * same menu format.
     */
    public static final String ORG_MENU_VERSION = "2";

    /**
     * Set by initialize and cleared by shutdown. It keeps the broadcast receiver from being
     * registered twice or unregistered when it was never registered.
     */
    private boolean _bInitialized;
    /**
     * When true, postInitialize starts checkForOrgUpdates. The no-argument constructor passes
     * true.
     */
    private final boolean _autoUpdateOrg;

    public LoginManager()
    {
        this(true);
    }

    /**
     * Passing false lets a caller skip the automatic organization refresh in postInitialize.
     * Everything else behaves the same.
     */
    public LoginManager(boolean autoUpdateOrg)
    {
        super();
        _autoUpdateOrg = autoUpdateOrg;
    }

    @Override
    public boolean isInitialized()
    {
        return _bInitialized;
    }

    @Override
    public void doUpdate()
    {
        // Reads the build number recorded by an earlier run, or 0 when none is stored. Only the
        // exact stored value 332 makes a logged-in user log out; every other value leaves the
        // session untouched.
        int nPreviousBuild = AppSettings.getInt("previousBuild", 0);
        if(nPreviousBuild == 332)
        {
            if(isLoggedIn())
            {
                // A null callback means no caller waits for the outcome of this logout.
                this.logout(null);
            }
        }
    }

    @Override
    public void postInitialize()
    {
        // The organization refresh starts before the server probe and does not wait for it to
        // succeed.
        if(_autoUpdateOrg)
        {
            checkForOrgUpdates();
        }
        // Probes the server first, and only a successful probe leads to verifyLogin. A server that
        // cannot be reached therefore never ends the session at startup; the failure is only
        // logged.
        isServerAvailable(new ManagerHelper.CallbackWithResult<String>()
        {
            @Override
            public void onSuccess(String sRet)
            {
                getLogger().info("Server available: " + sRet);
                LoginManager.this.verifyLogin(null);
            }

            @Override
            public void onError(int nCode, String sError)
            {
                getLogger().info("Server not available: " + sError);
            }
        });
    }

    @Override
    public void initialize()
    {
        if(!isInitialized())
        {
            // The flag is set before registering, so a repeated initialize call returns without
            // adding a second receiver.
            _bInitialized = true;
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            // Listens on the in-process broadcast bus for the "enteredForeground" action only.
            // LocalBroadcastReceiver answers that action with checkForOrgUpdates.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
        }
    }

    @Override
    public void shutdown()
    {
        if(_bInitialized)
        {
            // Unregisters the exact receiver instance stored by initialize. The field is then
            // nulled, so a later initialize creates and registers a fresh receiver.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
            _bInitialized = false;
        }
    }

    /**
     * Asks the servercheck endpoint whether the server answers and passes back its UpTime text, or
     * an empty string when the field is absent. The app login ID, store name, Android ID and
     * current login token are URL-encoded into the query. Failures are reported with the server's
     * own code, with -1 when no response came back, or with 1000 when offline.
     */
    public void isServerAvailable(final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                // Settings.Secure.ANDROID_ID supplies a per-device identifier that is sent as the
                // d parameter.
                String androidID = Settings.Secure.getString(BibleApplication.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                String strURL = String.format("servercheck?a=%s&s=%s&d=%s&l=%s", NetworkHelper.URLEncodeItem(getAppLoginServerID()),
                        NetworkHelper.URLEncodeItem(BillingManager.manager().getStoreName()),
                        NetworkHelper.URLEncodeItem(androidID),
                        NetworkHelper.URLEncodeItem(getUserSession().getLoginToken()));
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(strURL);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String sUpTime = response.data.optString("UpTime", "");
                        handleCallbackWithResult(callback, sUpTime);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "isServerAvailable");
        }
        else
        {
            // Offline callers are answered immediately, before any work is handed to doWork.
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Sends one analytics event under the fixed "tracker" category, with the given label as the
     * action and a value of 0.
     */
    public void track(final String label)
    {
        AnalyticsTracker.Tracker().sendEventWithCategory("tracker", label, null, 0);
    }

    /**
     * Confirms with the server that the stored login token is still valid. When no one is logged
     * in or the device is offline, nothing is sent and the callback is not called. If the server
     * answers isLoggedIn false, or omits the field, the local session is cleared, listeners hear
     * of the logout and the default organization is restored before the callback succeeds.
     */
    public void verifyLogin(final ManagerHelper.Callback callback)
    {
        if(isLoggedIn())
        {
            if(NetworkUtils.isConnected())
            {
                doWork(() ->
                {
                    String strURL = "verifylogin/" + getUserSession().getLoginToken();
                    NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(strURL);
                    if(response != null)
                    {
                        if(!response.isError())
                        {
                            if(!response.data.optBoolean("isLoggedIn", false))
                            {
                                // The logout here is local only. No Logout request is sent,
                                // because the server has just reported that the session is not
                                // logged in.
                                getUserSession().logout();
                                ((LoginStatusNotifier) getNotifier()).notifyUserLogout(getUserSession().getEmailAddress());
                                revertToDefaultOrganization();
                            }
                            handleCallback(callback);
                        }
                        else
                        {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                    else
                    {
                        // -2 marks a missing response in this method, whereas isServerAvailable
                        // uses -1 for the same case.
                        handleCallbackError(callback, -2, "");
                    }
                }, "verifyLogin");
            }
        }
    }

    /**
     * Ends the session along one of three paths. Logged in and online, the local session is
     * cleared at once and the Logout request follows. Logged in but offline, nothing is cleared
     * and the caller gets code 1000. Not logged in, the local cleanup runs again and the callback
     * succeeds immediately, without a request.
     */
    public void logout(final ManagerHelper.Callback callback)
    {
        if(isLoggedIn())
        {
            if(NetworkUtils.isConnected())
            {
                // Captured before the session is cleared, so the Logout request is built from the
                // session as it stood while still logged in.
                final JSONObject jsonParams = getDefaultParameters();

                // The local session and the analytics user are cleared before the server replies.
                // Even a failed Logout request therefore leaves the device logged out.
                getUserSession().logout();
                AnalyticsTracker.Tracker().setUser(null);

                doWork(() ->
                {
                    NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("Logout", jsonParams);
                    if(response != null)
                    {
                        if(!response.isError())
                        {
                            // On success the callback runs first, then listeners are notified, an
                            // analytics event is sent and the organization is reset to the
                            // default.
                            handleCallback(callback);
                            ((LoginStatusNotifier) getNotifier()).notifyUserLogout(getUserSession().getEmailAddress());
                            AnalyticsTracker.Tracker().sendEventWithCategory("user", "user log out", null, 0);
                            revertToDefaultOrganization();
                        }
                        else
                        {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, -2, "");
                    }
                }, "logout");
            }
            else
            {
                handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            }
        }
        else
        {
            // The same local cleanup runs without a server call, and this path always reaches
            // handleCallback. login relies on this to continue with _login.
            getUserSession().logout();
            AnalyticsTracker.Tracker().setUser(null);
            handleCallback(callback);
            getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
            revertToDefaultOrganization();
        }
    }

    /**
     * Convenience overload that passes false as clearLogins, which the Login request sends as
     * forceLogout.
     */
    public void login(final String emailAddress, final String password, final ManagerHelper.CallbackWithResult<Boolean> callback)
    {
        login(emailAddress, password, false, callback);
    }

    //returns true if this is the user's first login
    public void login(final String emailAddress, final String password, final boolean clearLogins, final ManagerHelper.CallbackWithResult<Boolean> callback)
    {
        // Any existing session is ended first. _login runs from both onSuccess and onError, so a
        // failed logout never blocks the new login. When logged in but offline, logout's error
        // leads straight into _login, which then reports 1000 to the caller.
        logout(new ManagerHelper.Callback()
        {
            @Override
            public void onSuccess()
            {
                _login(emailAddress, password, clearLogins, callback);
            }

            @Override
            public void onError(int nCode, String sError)
            {
                _login(emailAddress, password, clearLogins, callback);
            }
        });
    }

    /**
     * Sends the credentials with the default parameters to Login. On success it copies the
     * returned token, client ID, app context, names, user name and email options into the session
     * and saves it. The Boolean passed to the callback is the first-login flag as it was before
     * markNotFirstLogin cleared it.
     */
    private void _login(final String emailAddress, final String password, final boolean clearLogins, final ManagerHelper.CallbackWithResult<Boolean> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                try
                {
                    JSONObject jsonParams = getDefaultParameters();
                    jsonParams.put("EmailAddress", emailAddress);
                    jsonParams.put("Password", password);
                    // forceLogout carries the clearLogins flag given to login.
                    jsonParams.put("forceLogout", clearLogins);

                    NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("Login", jsonParams);
                    if(response != null)
                    {
                        if(!response.isError())
                        {
                            String loginToken = response.data.optString("loginToken");
                            String clientID = response.data.optString("clientID");
                            String appData = response.data.optString("appContext");
                            String lastName = "";
                            // isNull is checked so that a JSON null is stored as an empty string;
                            // optString alone would turn a JSON null into text.
                            if (!response.data.isNull("lastName"))
                            {
                                lastName = response.data.optString("lastName");
                            }
                            String firstName = "";
                            if (!response.data.isNull("firstName"))
                            {
                                firstName = response.data.optString("firstName");
                            }
                            String userName = response.data.optString("userName");
                            List<EmailOption> emailOptions = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));

                            getUserSession().setLoginToken(loginToken);
                            getUserSession().setClientID(clientID);
                            getUserSession().setAppData(appData);
                            getUserSession().setLastName(lastName);
                            getUserSession().setFirstName(firstName);
                            getUserSession().setUserName(userName);
                            // The email address typed by the user is stored, not a value taken
                            // from the response.
                            getUserSession().setEmailAddress(emailAddress);
                            getUserSession().setEmailOptions(emailOptions);

                            // Applies any organization fields in the login response. If the
                            // response lacks an organization ID or timestamp, updateOrganization
                            // restores the default organization.
                            updateOrganization(response.data);

                            // The session is saved after the organization update and before the
                            // first-login check.
                            getUserSession().save();

                            // Order matters here: the first-login value is captured before
                            // markNotFirstLogin runs on the next line.
                            boolean bFirstLogin = getUserSession().checkIsFirstLogin();
                            getUserSession().markNotFirstLogin();

                            AnalyticsTracker.Tracker().setUser(clientID);
                            AnalyticsTracker.Tracker().sendEventWithCategory("user", "user login", null, 0);

                            // The callback gets its result before listeners hear of the login.
                            handleCallbackWithResult(callback, bFirstLogin);

                            ((LoginStatusNotifier) getNotifier()).notifyUserLogin(getUserSession().getEmailAddress());
                        }
                        else
                        {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, -1, "");
                    }
                }
                catch(JSONException e)
                {
                    // A JSONException while adding the parameters is reported as -1 with an empty
                    // message, and no request is sent.
                    handleCallbackError(callback, -1, "");
                }
            }, "login");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Reports app access to UpdateAppAccess with the default parameters and does not wait for an
     * answer. There is no callback; error responses are only logged, and a missing response or an
     * offline device is ignored.
     */
    public void updateAppAccess()
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("UpdateAppAccess", jsonParams);
                if(response != null)
                {
                    if(response.isError())
                    {
                        getLogger().error("UpdateAppAccess error: " + response.errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Registers a new account. promoCode and orgID are sent only when non-null. On success the
     * returned client ID and the given names and email are saved to the session, but no login
     * token is set. The caller receives a localized message, in UserSettings' preferred locale,
     * telling the user they may now log in.
     */
    public void createAccount(final String emailAddress, final String password, final String userName, final String firstName, final String lastName, final String promoCode, final String orgID, final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("EmailAddress", emailAddress);
                    jsonParams.put("Password", password);
                    jsonParams.put("UserName", userName);
                    jsonParams.put("FirstName", firstName);
                    jsonParams.put("LastName", lastName);
                    if(promoCode!=null)
                    {
                        jsonParams.put("promoCode", promoCode);
                    }
                    if(orgID!=null)
                    {
                        jsonParams.put("OrganizationID", orgID);
                    }
                }
                catch(JSONException e)
                {
                    // A failure here is only logged. The request is still sent with whatever
                    // fields were added before the exception.
                    getLogger().error("createAccount : error building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("CreateAccount", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String clientID = response.data.optString("clientID");

                        getUserSession().setClientID(clientID);
                        getUserSession().setLastName(lastName);
                        getUserSession().setFirstName(firstName);
                        getUserSession().setUserName(userName);
                        getUserSession().setEmailAddress(emailAddress);

                        getUserSession().save();

                        // Unlike _login, the session is saved before the organization update in
                        // this method.
                        updateOrganization(response.data);

                        String sStatus = LanguageUtils.getLocalizedString(BibleApplication.getContext(),
                                R.string.account_created_you_may_login_msg, UserSettings.getPreferredLocale());
                        handleCallbackWithResult(callback, sStatus);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "createAccount");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Changes the account's email, user name and names on the server, then mirrors the same four
     * values into the saved session. checkLogin runs first, so its UserNotLoggedInException
     * reaches the caller before any connectivity check.
     */
    public void updateAccount(final String emailAddress, final String userName, final String firstName, final String lastName, final ManagerHelper.Callback callback)  throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("EmailAddress", emailAddress);
                    jsonParams.put("UserName", userName);
                    jsonParams.put("FirstName", firstName);
                    jsonParams.put("LastName", lastName);
                }
                catch(JSONException e)
                {
                    getLogger().error("updateAccount : error building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("UpdateAccountSettings", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        getUserSession().setLastName(lastName);
                        getUserSession().setFirstName(firstName);
                        getUserSession().setUserName(userName);
                        getUserSession().setEmailAddress(emailAddress);

                        getUserSession().save();

                        handleCallback(callback);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "updateAccount");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Asks the server to start a password reset for the given email and passes back the server's
     * Status text, which is empty when the field is missing. No login is needed.
     */
    public void forgotPassword(final String emailAddress, final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("EmailAddress", emailAddress);
                }
                catch(JSONException e)
                {
                    getLogger().error("forgotPassword : error building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ForgotPassword", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String sStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, sStatus);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "forgotPassword");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Sends the session's email with the current and new passwords, and the callback gets the
     * server's Status text. The local session is not changed on success.
     */
    public void changePassword(final String currPassword, final String newPassword, final ManagerHelper.CallbackWithResult<String> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("EmailAddress", getUserSession().getEmailAddress());
                    jsonParams.put("Password", currPassword);
                    jsonParams.put("NewPassword", newPassword);
                }
                catch(JSONException e)
                {
                    getLogger().error("changePassword : error building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ChangePassword", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String sStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, sStatus);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "changePassword");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Requests another account confirmation message for the given email and passes back the
     * server's Status text. No login is needed.
     */
    public void resendAccountConfirmation(final String emailAddress, final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("EmailAddress", emailAddress);
                }
                catch(JSONException e)
                {
                    getLogger().error("resendAccountConfirmation : error building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ResendAccountConfirmation", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String sStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, sStatus);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "resendAccountConfirmation");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Records that a rented item has started playing. When online and logged in, the server's
     * rentalStartedMS is stored through _updateItemRentalStart and passed to the callback.
     * Otherwise the current device time is stored locally and the callback is not called.
     */
    public void rentalStarted(final String rentalItemID, final ManagerHelper.CallbackWithResult<Long> callback)
    {
        boolean bShouldUpdateLocally = true;
        if(NetworkUtils.isConnected() && isLoggedIn())
        {
            doWork(() ->
            {
                long nRentalStartMS = 0;

                if(rentalItemID!=null && rentalItemID.length()>0)
                {
                    // The client ID, login token, app login ID and SKU are formatted into the path
                    // and query as given.
                    String sURL = String.format("RentalStarted/%s/%s?app=%s&sku=%s", getUserSession().getClientID(), getUserSession().getLoginToken(), getAppLoginServerID(), rentalItemID);
                    NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(sURL, null);
                    if(!response.isError())
                    {
                        try
                        {
                            nRentalStartMS = response.data.getLong("rentalStartedMS");
                            _updateItemRentalStart(rentalItemID, nRentalStartMS);
                            handleCallbackWithResult(callback, nRentalStartMS);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    // -99 is reported when the item ID is null or empty. This check exists only on
                    // the online path.
                    handleCallbackError(callback, -99, "missing rental item id");
                }
            });
        }
        else
        {
            if(bShouldUpdateLocally)
            {
                _updateItemRentalStart(rentalItemID, System.currentTimeMillis());
            }
        }
    }

    /**
     * Writes the start time only when the item has none yet (0) or when its rental date is later
     * than the stored start, which means that start belongs to an earlier rental. Example: rental
     * date 5000 and stored start 3000 are overwritten; rental date 2000 and stored start 3000 are
     * kept. SKUs unknown to BillingManager are ignored.
     */
    private void _updateItemRentalStart(String skuID, long nTimeMS)
    {
        Product itemToUpdate = BillingManager.manager().getItem(skuID);
        if(itemToUpdate!=null)
        {
            if(itemToUpdate.getRentalStartedMS()==0 || itemToUpdate.getRentalDateMS() > itemToUpdate.getRentalStartedMS())
            {
                itemToUpdate.setRentalStartedMS(nTimeMS);
                BillingManager.manager().savePurchaseInfo(itemToUpdate);
            }
        }
    }

    /**
     * Sends a store purchase to the server and returns the products the server now links to it.
     * The endpoint depends on login state: RegisterAppItem when logged in, RegisterPurchase
     * otherwise. Rental fields are added only for rented purchases. The result list is null when
     * the response has no productItems array.
     */
    public void registerAppItem(final Product purchase, final String packageName, final ManagerHelper.CallbackWithResult<List<RegisteredItem>> callback) throws UserNotLoggedInException
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    // The Sku sent is the packageName argument, not the purchase's own ID.
                    jsonParams.put("Sku", packageName);
                    jsonParams.put("Receipt", purchase.getReceipt());
                    jsonParams.put("isSubscription", purchase.isSubscription());
                    jsonParams.put("expirationMS", purchase.getExpirationMS());

                    jsonParams.put("rented", purchase.isRented());
                    if(purchase.isRented())
                    {
                        jsonParams.put("rentalDateMS", purchase.getRentalDateMS());
                        jsonParams.put("rentalStartedDateMS", purchase.getRentalStartedMS());
                        jsonParams.put("rentalPeriodDays", purchase.getRentalPeriodDays());
                        jsonParams.put("rentalWatchHours", purchase.getRentalWatchPeriodHours());
                    }
                    jsonParams.put("Store", BillingManager.manager().getStoreName());
                }
                catch(JSONException e)
                {
                    getLogger().error("registerAppItem : error building params", e);
                }

                NetworkHelper.ServiceResponse response = null;
                if(isLoggedIn())//registerAppItem
                {
                    response = NetworkHelper.sendPOSTRequestToServer("RegisterAppItem", jsonParams);
                }
                else//register purchase
                {
                    response = NetworkHelper.sendPOSTRequestToServer("RegisterPurchase", jsonParams);
                }

                if(response != null)
                {
                    if(!response.isError())
                    {
                        List<RegisteredItem> productItems = null;
                        // Entries that are not JSON objects are skipped. Missing fields become
                        // empty strings, false or 0 through the opt getters.
                        JSONArray itemsJson = response.data.optJSONArray("productItems");
                        if(itemsJson!=null)
                        {
                            productItems = new ArrayList<RegisteredItem>();
                            int count = itemsJson.length();
                            for(int i=0;i<count;++i)
                            {
                                JSONObject itemJSON = itemsJson.optJSONObject(i);
                                if(itemJSON!=null)
                                {
                                    RegisteredItem registeredItem = new RegisteredItem();
                                    registeredItem.sku = itemJSON.optString("sku");
                                    registeredItem.downloadToken = itemJSON.optString("downloadToken");
                                    registeredItem.receipt = itemJSON.optString("receipt");
                                    registeredItem.rented = itemJSON.optBoolean("rented");
                                    registeredItem.rentedDateMS = itemJSON.optLong("rentedDateMS");
                                    registeredItem.rentalExpiresMS = itemJSON.optLong("rentalExpiresMS");
                                    registeredItem.rentalStartedMS = itemJSON.optLong("rentalStartedMS");
                                    registeredItem.rentalPeriodDays = itemJSON.optLong("rentalPeriodDays");
                                    registeredItem.rentalWatchHours = itemJSON.optLong("rentalWatchHours");

                                    productItems.add(registeredItem);
                                }
                            }
                        }
                        handleCallbackWithResult(callback, productItems);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "registerAppItem");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches the application's public details for the device's default language tag. The callback
     * gets an ApplicationInfo holding ID, name, privacy statement, website, support email and
     * email options, or -1 when the appInfo object is missing.
     */
    public void getApplicationInfo(final ManagerHelper.CallbackWithResult<ApplicationInfo> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String sParams = String.format("getapplicationinfo?a=%s&l=%s", NetworkHelper.urlParameterEncoder(getAppLoginServerID()), Locale.getDefault().toLanguageTag());
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sParams);
                if(response!=null)
                {
                    if(!response.isError())
                    {
                        JSONObject appInfoJSON = response.data.optJSONObject("appInfo");
                        if(appInfoJSON!=null)
                        {
                            ApplicationInfo appInfo = new ApplicationInfo();
                            appInfo.appID = appInfoJSON.optString("appID");
                            appInfo.name = appInfoJSON.optString("name");
                            appInfo.privacyStatement = appInfoJSON.optString("privacyStatement");
                            appInfo.website = appInfoJSON.optString("website");
                            appInfo.supportEmail = appInfoJSON.optString("supportEmail");
                            appInfo.emailOptions = EmailOption.getEmailOptionsFromJSONArray(appInfoJSON.optJSONArray("emailOptions"));
                            handleCallbackWithResult(callback, appInfo);
                        }
                        else
                        {
                            handleCallbackError(callback, -1, "");
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "Unknown Error");
                }
            }, "getApplicationInfo");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Lists products tied to this device ID rather than to a user, so no login is required. Only
     * SKU, download token and receipt are read. Listeners receive notifyDeviceItemsRegistered with
     * the same list, which is null when deviceProducts is absent.
     */
    public void getRegisteredDeviceAppItems(final ManagerHelper.CallbackWithResult<List<RegisteredItem>> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String sDeviceID = getDeviceId();
                String sURL = String.format("getdeviceproducts?d=%s&a=%s", sDeviceID, getAppLoginServerID());
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sURL);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        List<RegisteredItem> deviceItems = null;
                        JSONArray itemsJson = response.data.optJSONArray("deviceProducts");
                        if(itemsJson!=null)
                        {
                            deviceItems = new ArrayList<RegisteredItem>();
                            int count = itemsJson.length();
                            for(int i = 0; i < count; ++i)
                            {
                                JSONObject itemJSON = itemsJson.optJSONObject(i);
                                if(itemJSON!=null)
                                {
                                    RegisteredItem registeredItem = new RegisteredItem();
                                    registeredItem.sku = itemJSON.optString("sku");
                                    registeredItem.downloadToken = itemJSON.optString("downloadToken");
                                    registeredItem.receipt = itemJSON.optString("receipt");
                                    deviceItems.add(registeredItem);
                                }
                            }
                        }
                        // The callback runs first, then listeners; both receive the same list
                        // object.
                        handleCallbackWithResult(callback, deviceItems);
                        ((LoginStatusNotifier) getNotifier()).notifyDeviceItemsRegistered(deviceItems);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getRegisteredDeviceAppItems");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Lists the products registered to the logged-in user, reading expiration and rental fields as
     * well, and broadcasts the list with notifyItemsRegistered after the callback. redeemCode
     * calls this with a null callback so that listeners pick up newly redeemed items.
     */
    public void getRegisteredAppItems(final ManagerHelper.CallbackWithResult<List<RegisteredItem>> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("RegisteredAppItems", getDefaultParameters());
                if(response != null)
                {
                    if(!response.isError())
                    {
                        List<RegisteredItem> registeredItems = null;
                        JSONArray itemsJson = response.data.optJSONArray("productItems");
                        if(itemsJson!=null)
                        {
                            registeredItems = new ArrayList<RegisteredItem>();
                            int count = itemsJson.length();
                            for(int i=0;i<count;++i)
                            {
                                JSONObject itemJSON = itemsJson.optJSONObject(i);
                                if(itemJSON!=null)
                                {
                                    RegisteredItem registeredItem = new RegisteredItem();
                                    registeredItem.sku = itemJSON.optString("sku");
                                    registeredItem.downloadToken = itemJSON.optString("downloadToken");
                                    registeredItem.receipt = itemJSON.optString("receipt");
                                    registeredItem.expirationMS = itemJSON.optLong("expirationMS");
                                    registeredItem.rented = itemJSON.optBoolean("rented");
                                    registeredItem.rentedDateMS = itemJSON.optLong("rentedDateMS");
                                    registeredItem.rentalExpiresMS = itemJSON.optLong("rentalExpiresMS");
                                    registeredItem.rentalStartedMS = itemJSON.optLong("rentalStartedMS");
                                    registeredItem.rentalPeriodDays = itemJSON.optLong("rentalPeriodDays");
                                    registeredItem.rentalWatchHours = itemJSON.optLong("rentalWatchHours");

                                    registeredItems.add(registeredItem);
                                }
                            }
                        }
                        handleCallbackWithResult(callback, registeredItems);
                        ((LoginStatusNotifier) getNotifier()).notifyItemsRegistered(registeredItems);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getRegisteredAppItems");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches the user's email preferences and stores them in the session before handing them to
     * the callback.
     */
    public void getUserEmailOptions(final ManagerHelper.CallbackWithResult<List<EmailOption>> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("GetEmailOptions", getDefaultParameters());
                if(response != null)
                {
                    if(!response.isError())
                    {
                        List<EmailOption> emailOptions = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));
                        getUserSession().setEmailOptions(emailOptions);
                        handleCallbackWithResult(callback, emailOptions);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getUserEmailOptions");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Stores the options in the session before sending them, so the local copy changes even if
     * SetEmailOptions fails. Each option is serialized with id, option, description, enabled, type
     * and defaultSetting; a null list sends an empty EmailOptions array.
     */
    public void setEmailOptions(final List<EmailOption> emailOptions, final ManagerHelper.Callback callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                getUserSession().setEmailOptions(emailOptions);
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    JSONArray jsonEmailOptions = new JSONArray();
                    if(emailOptions != null)
                    {
                        for(EmailOption emailOption : emailOptions)
                        {
                            JSONObject jsonOption = new JSONObject();
                            jsonOption.put("id", emailOption.id);
                            jsonOption.put("option", emailOption.option);
                            jsonOption.put("description", emailOption.description);
                            jsonOption.put("enabled", emailOption.enabled);
                            jsonOption.put("type", emailOption.type);
                            jsonOption.put("defaultSetting", emailOption.defaultSetting);
                            jsonEmailOptions.put(jsonOption);
                        }
                    }
                    jsonParams.put("EmailOptions", jsonEmailOptions);
                }
                catch(JSONException e)
                {
                    getLogger().error("setEmailOptions building params", e);
                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("SetEmailOptions", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        handleCallback(callback);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            });
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Links the logged-in user to an organization by ID. The callback's Boolean is
     * updateOrganization's result. It is true when the ID or timestamp changed, or when the
     * response lacked them and the default organization was restored. It is false when the same ID
     * and timestamp were already stored.
     */
    public void registerOrganization(final String organizationID, final ManagerHelper.CallbackWithResult<Boolean> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("OrganizationID", organizationID);
                }
                catch(JSONException e)
                {
                    getLogger().error("registerOrganization : error building params", e);
                }

                // The store name (p) and ORG_MENU_VERSION (v) go in the query, and the
                // organization ID goes in the body.
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(String.format("RegisterOrganization?p=%s&v=%s", Managers.get(BillingManager.class).getStoreName(), ORG_MENU_VERSION), jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        boolean bSuccess = updateOrganization(response.data);
                        handleCallbackWithResult(callback, bSuccess);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "registerOrganization");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches the user's current organization and applies it through updateOrganization. The
     * callback only signals completion and does not say whether anything changed.
     */
    public void getOrganization(final ManagerHelper.Callback callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(String.format("GetOrganization?p=%s&v=%s", Managers.get(BillingManager.class).getStoreName(), ORG_MENU_VERSION), jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        updateOrganization(response.data);
                        handleCallback(callback);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganization");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Refreshes the default organization's menu and then the user's organization, without one
     * waiting for the other. The second refresh is skipped silently when no one is logged in,
     * because checkLogin's exception is swallowed here.
     */
    public void checkForOrgUpdates()
    {
        checkForUpdatedDefaultMenu(null);
        try
        {
            getOrganization(null);
        }
        catch(UserNotLoggedInException e)
        {

        }
    }

    //this happens if user logs out
    public void revertToDefaultOrganization()
    {
        // Resets OrganizationSettings and notifies listeners. Callers are a successful Logout, a
        // local-only logout, and verifyLogin when the server reports the session ended.
        getLogger().info("Reverting to default organization");
        OrganizationSettings.resetToDefaultOrg();
        getNotifier().notifyOrganizationUpdated();
    }

    /**
     * Applies organization data from a server response to OrganizationSettings. If the ID or
     * timestamp differs from what is stored, every organization setting is rewritten, cached
     * images are dropped, the menu is reloaded and true is returned. If both match, nothing
     * changes and false is returned. If either is empty, the default organization is restored, its
     * menu rechecked and true returned. A null argument returns false untouched.
     */
    private boolean updateOrganization(JSONObject orgJSON)
    {
        if(orgJSON==null)
        {
            return false;
        }

        boolean bRet = false;
        String sNewOrgID = orgJSON.optString("OrganizationID");
        String sNewOrgTimestamp = "";
        // The correctly spelled key is read only when the misspelled one is absent, so a response
        // carrying both keys uses the misspelled one.
        if(!orgJSON.has("OganizationTimestamp"))//misspelled key
        {
            sNewOrgTimestamp = orgJSON.optString("OrganizationTimestamp");
        }
        else
        {
            sNewOrgTimestamp = orgJSON.optString("OganizationTimestamp");
        }

        if(!sNewOrgID.isEmpty() && !sNewOrgTimestamp.isEmpty())
        {
            String sCurrOrgID = OrganizationSettings.getOrganizationID();
            String sCurrOrgTimestamp = OrganizationSettings.getOrganizationTimestamp();

            // The ID is compared ignoring case and the timestamp exactly. Example: stored
            // "ABC"/"t1" against response "abc"/"t1" is the same organization and nothing changes,
            // while "abc"/"t2" triggers an update. The second clause only matters when the IDs
            // match.
            if(!sNewOrgID.equalsIgnoreCase(sCurrOrgID) ||
                    (sNewOrgID.equalsIgnoreCase(sCurrOrgID) && !sNewOrgTimestamp.equals(sCurrOrgTimestamp)))
            {
                String sOrgName = orgJSON.optString("OrganizationName");
                String sOrgDescription = orgJSON.optString("OrganizationDescription");
                String sOrgSmallURLImage = orgJSON.optString("OrganizationSmallImageUrl");

                // optString returns "" for a missing key, so newOrgBook is never null. A null
                // stored book is normalized to "" as well, so the comparison below works on two
                // strings.
                String newOrgBook = orgJSON.optString("OrganizationDefaultBook");
                if(newOrgBook.isEmpty())
                {
                    newOrgBook = "";
                }
                String origOrgBook = OrganizationSettings.getOrganizationDefaultBook();
                if(origOrgBook==null)
                {
                    origOrgBook = "";
                }

                OrganizationSettings.setOrganizationDefaultBook(newOrgBook);

                // When the default book changes, compared ignoring case, forceJumpToDefault is
                // added to the passed JSONObject itself. The caller's response object is therefore
                // modified in place.
                if (origOrgBook.compareToIgnoreCase(newOrgBook) != 0)
                {
                    try
                    {
                        orgJSON.put("forceJumpToDefault", true);
                    }
                    catch (JSONException e) {
                        getLogger().error("updateOrganization setting forceJumpToDefault", e);
                    }
                }

                getLogger().info("Replacing registered organization - " + sCurrOrgID + " with " + sNewOrgID);

                OrganizationSettings.setOrganizationID(sNewOrgID);
                OrganizationSettings.setOrganizationName(sOrgName);
                OrganizationSettings.setOrganizationDescription(sOrgDescription);
                OrganizationSettings.setOrganizationSmallUrlImage(sOrgSmallURLImage);
                OrganizationSettings.setOrganizationTimestamp(sNewOrgTimestamp);

                // Menu, menu image, playlist and policy values are cleared first, so an asset
                // missing from the new organization does not keep the previous organization's
                // value. The policy link is then set from privacyUrl, or "" when absent.
                OrganizationSettings.setOrganizationDynamicMenu(null);
                OrganizationSettings.setOrganizationDynamicMenuImage(null);
                OrganizationSettings.setOrganizationPlaylistLink(null);
                OrganizationSettings.setOrganizationPolicyLink(null);
                OrganizationSettings.setOrganizationPolicyLink(orgJSON.optString("privacyUrl", ""));

                // OrganizationAssets holds a JSON array encoded as a string, hence the second
                // parse. Each entry's type, compared ignoring case, selects the setting:
                // dynamicMenu, menuImage or playlists; other types are ignored. A malformed entry
                // is skipped, and a malformed array leaves all three values cleared.
                String sAssetsJSON = orgJSON.optString("OrganizationAssets");
                if(!sAssetsJSON.isEmpty())
                {
                    try
                    {
                        JSONArray assetsJSON = new JSONArray(sAssetsJSON);
                        int count = assetsJSON.length();
                        for(int i = 0; i < count; ++i)
                        {
                            try
                            {
                                JSONObject assetObj = assetsJSON.getJSONObject(i);
                                String sType = assetObj.getString("type");
                                if(sType.equalsIgnoreCase("dynamicMenu"))
                                {
                                    OrganizationSettings.setOrganizationDynamicMenu(assetObj.getString("asset"));
                                }
                                else if(sType.equalsIgnoreCase("menuImage"))
                                {
                                    OrganizationSettings.setOrganizationDynamicMenuImage(assetObj.getString("asset"));
                                }
                                else if(sType.equalsIgnoreCase("playlists"))
                                {
                                    OrganizationSettings.setOrganizationPlaylistLink(assetObj.getString("asset"));
                                }
                            }
                            catch(JSONException e)
                            {

                            }
                        }
                    }
                    catch(JSONException e)
                    {
                    }
                }
                // Cached images are removed before loadMenu, so images fetched for the previous
                // organization are not shown in the new menu.
                FSImageCache.removeAllCachedImages();
                OrganizationSettings.loadMenu();
                getNotifier().notifyOrganizationUpdated();
                // Every path through this branch reports a change, whether or not any assets were
                // present.
                bRet = true;
            }
            else
            {
                //already registered, nothing changed
                bRet = false;
                getLogger().info("Organization registered: " + sNewOrgID);
            }
        }
        else
        {
            //revert to default
            OrganizationSettings.resetToDefaultOrg();
            // Listeners learn of the reset first; then the default organization's menu is
            // refreshed from the server without waiting for it.
            getNotifier().notifyOrganizationUpdated();
            checkForUpdatedDefaultMenu(null);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Keeps the stored copy of the "default" organization current. It fetches the default
     * organization's details, and only when their timestamp differs (ignoring case) from the
     * stored one does it fetch the assets and write the default name, description, image, menu,
     * menu image and playlist. The callback gets false when nothing changed or the details were
     * null, and true after an update.
     */
    public void checkForUpdatedDefaultMenu(final ManagerHelper.CallbackWithResult<Boolean> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                getOrganizationDetails("default", new ManagerHelper.CallbackWithResult<JSONObject>()
                {
                    @Override
                    public void onSuccess(final JSONObject orgDetails)
                    {
                        Boolean bUpdated = false;
                        if(orgDetails != null)
                        {
                            final String sNewTimeStamp = orgDetails.optString("timestamp");
                            // A response without a timestamp compares as "" against the stored
                            // default timestamp.
                            if(!sNewTimeStamp.equalsIgnoreCase(OrganizationSettings.getOrganizationDefaultTimestamp()))
                            {
                                getOrganizationAssets("default", new ManagerHelper.CallbackWithResult<JSONArray>()
                                {
                                    @Override
                                    public void onSuccess(JSONArray asset)
                                    {
                                        // A null asset list is reported as -1 before any setting
                                        // is written, so the stored default timestamp stays as it
                                        // was and the next check fetches again.
                                        if(asset == null)
                                        {
                                            handleCallbackError(callback, -1, "");
                                            return;
                                        }
                                        int count = asset.length();
                                        for(int i = 0; i < count; ++i)
                                        {
                                            try
                                            {
                                                JSONObject assetObj = asset.getJSONObject(i);
                                                String sType = assetObj.getString("type");
                                                if(sType.equalsIgnoreCase("dynamicMenu"))
                                                {
                                                    OrganizationSettings.setOrganizationDefaultDynamicMenu(assetObj.getString("asset"));
                                                }
                                                else if(sType.equalsIgnoreCase("menuImage"))
                                                {
                                                    OrganizationSettings.setOrganizationDefaultDynamicMenuImageUrl(assetObj.getString("asset"));
                                                }
                                                else if(sType.equalsIgnoreCase("playlists"))
                                                {
                                                    OrganizationSettings.setOrganizationDefaultPlaylistUrl(assetObj.getString("asset"));
                                                }
                                            }
                                            catch(JSONException e)
                                            {
                                                getLogger().error("checkForUpdatedDefaultMenu", e);
                                            }
                                        }

                                        String sOrgName = orgDetails.optString("name");
                                        String sOrgDescription = orgDetails.optString("description");
                                        String sOrgSmallURLImage = orgDetails.optString("smallImageUrl");

                                        OrganizationSettings.setOrganizationDefaultName(sOrgName);
                                        OrganizationSettings.setOrganizationDefaultDescription(sOrgDescription);
                                        OrganizationSettings.setOrganizationDefaultSmallImageUrl(sOrgSmallURLImage);
                                        // The timestamp is written only after the assets arrived.
                                        // On the error paths it is left unchanged, which makes the
                                        // next check retry.
                                        OrganizationSettings.setOrganizationDefaultTimestamp(sNewTimeStamp);

                                        // Only when the active organization is "default", compared
                                        // ignoring case, is the live menu reloaded and listeners
                                        // notified. A null organization ID skips this step.
                                        if(OrganizationSettings.getOrganizationID()!=null && OrganizationSettings.getOrganizationID().equalsIgnoreCase("default"))
                                        {
                                            OrganizationSettings.loadMenu();
                                            ((LoginStatusNotifier) getNotifier()).notifyOrganizationUpdated();
                                        }

                                        // true is reported even when some asset entries failed to
                                        // parse; those failures are only logged above.
                                        handleCallbackWithResult(callback, true);
                                    }

                                    @Override
                                    public void onError(int nCode, String sError)
                                    {
                                        handleCallbackError(callback, nCode, sError);
                                    }
                                });
                            }
                            else
                            {
                                handleCallbackWithResult(callback, bUpdated);
                            }
                        }
                        else
                        {
                            handleCallbackWithResult(callback, bUpdated);
                        }
                    }

                    @Override
                    public void onError(int nCode, String sError)
                    {
                        handleCallbackError(callback, nCode, sError);
                    }
                });
            }, "checkForUpdatedDefaultMenu");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches an organization's asset list from the organization server through
     * sendGETRequestToOrgServer, not from the login server. The request carries the app ID,
     * organization ID, the session's client ID, the device language tag, the store name and
     * ORG_MENU_VERSION. The callback gets the assetlist array, or null when it is absent.
     */
    public void getOrganizationAssets(final String organizationID, final ManagerHelper.CallbackWithResult<JSONArray> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String storeName = Managers.get(BillingManager.class).getStoreName();
                String sParams = String.format("GetOrgAssets?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s", getAppLoginServerID(),
                        organizationID,
                        getUserSession().getClientID(),
                        Locale.getDefault().toLanguageTag(),
                        storeName, ORG_MENU_VERSION);
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(sParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        JSONArray assets = response.data.optJSONArray("assetlist");
                        handleCallbackWithResult(callback, assets);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationAssets");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches an organization's details from the organization server with the same query values as
     * getOrganizationAssets. The callback gets the orgDetail object, or null when it is absent;
     * checkForUpdatedDefaultMenu treats null as nothing to update.
     */
    public void getOrganizationDetails(final String organizationID, final ManagerHelper.CallbackWithResult<JSONObject> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String storeName = Managers.get(BillingManager.class).getStoreName();
                String sParams = String.format("getorgdetails?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s", getAppLoginServerID(),
                        organizationID, getUserSession().getClientID(),
                        Locale.getDefault().toLanguageTag(),
                        storeName, ORG_MENU_VERSION);
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(sParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        JSONObject orgDetails = response.data.optJSONObject("orgDetail");
                        handleCallbackWithResult(callback, orgDetails);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationDetails");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Unpublished content is enabled only when the user owns the "show_unpublished" product. This
     * flag changes what getOrganizationList, getAppContentList and getAvailableSubscriptionsList
     * request.
     */
    private boolean isShowUnpublishedContent()
    {
        return BillingManager.manager().isOwned("show_unpublished");
    }

    /**
     * Searches organizations with a URL-encoded filter. The current organization ID is sent too,
     * and d is "showunpublished" or "production" according to isShowUnpublishedContent. The
     * callback gets the orglist array, or null when it is absent.
     */
    public void getOrganizationList(final String filter, final ManagerHelper.CallbackWithResult<JSONArray> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String storeName = Managers.get(BillingManager.class).getStoreName();
                String sParams = String.format("GetOrgList?f=%s&c=%s&a=%s&l=%s&d=%s&p=%s&v=%s",
                        NetworkHelper.URLEncodeItem(filter), OrganizationSettings.getOrganizationID(), getAppLoginServerID(), Locale.getDefault().toLanguageTag(),
                        isShowUnpublishedContent()?"showunpublished":"production", storeName, ORG_MENU_VERSION);
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(sParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        JSONArray orgList = response.data.optJSONArray("orglist");
                        handleCallbackWithResult(callback, orgList);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationList");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Redeems a code, sent as Receipt. If the response names an organization, that organization is
     * applied. The callback gets the productItems array (null when absent), and then the user's
     * registered items are refreshed so listeners hear of new purchases.
     */
    public void redeemCode(final String strCode, final ManagerHelper.CallbackWithResult<JSONArray> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("Receipt", strCode);
                }
                catch(JSONException e)
                {

                }

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("RedeemCode", jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        // Only a non-empty OrganizationID leads to updateOrganization. Without
                        // this check, a code carrying no organization would reset the user to the
                        // default organization.
                        String sOrgId = response.data.optString("OrganizationID");
                        if(!sOrgId.isEmpty())
                        {
                            updateOrganization(response.data);
                        }

                        String sCodeType = response.data.optString("codeType");
                        getLogger().info("Code redeemed: " + sCodeType);

                        JSONArray itemsJson = response.data.optJSONArray("productItems");
                        handleCallbackWithResult(callback, itemsJson);

                        try
                        {
                            // Called with a null callback, so the refresh reaches the app only
                            // through notifyItemsRegistered. A UserNotLoggedInException here is
                            // ignored.
                            getRegisteredAppItems(null);
                        }
                        catch(UserNotLoggedInException e)
                        {

                        }
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "redeemCode");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Runs getUserFile inside doWork and passes back the item paired with the path it produced. A
     * null path, from a failed download or from the device going offline meanwhile, still arrives
     * through onSuccess rather than onError.
     */
    public void getUserFileAsync(final UserContentItem userFile, final ManagerHelper.CallbackWithResult<Pair<UserContentItem, String>> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                try
                {
                    String localURL = getUserFile(userFile);
                    handleCallbackWithResult(callback, new Pair<UserContentItem, String>(userFile, localURL));
                }
                catch(UserNotLoggedInException e)
                {

                }
            }, "getUserFileAsync");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Downloads a user file and blocks the calling thread. When the item has its own URL, the file
     * is fetched from it directly; otherwise it is requested from the GetUserFile service with the
     * default parameters. Returns null when offline or after any exception on the service path.
     */
    public String getUserFile(final UserContentItem obtainedUserFile) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            // url must not be null. An empty url selects the GetUserFile service below.
            if(!obtainedUserFile.url.isEmpty())
            {
                return NetworkHelper.downloadFile(obtainedUserFile.url);
            }
            else
            {
                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    String fileURL = NetworkHelper.getUserFileFromServer("GetUserFile", jsonParams, obtainedUserFile);
                    return fileURL;
                }
                catch(Exception e)
                {
                    getLogger().error("error getting user file", e);
                }
            }
        }
        return null;
    }

    /**
     * Uploads one user content item to PutUserContentItemEx and blocks until the answer arrives.
     * Returns the server's copy parsed from userItem, or null when offline, on an error response
     * or missing response, or when parsing fails.
     */
    public UserContentItem updateUserContent(final UserContentItem userNote) throws UserNotLoggedInException
    {
        UserContentItem updatedContent = null;
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            JSONObject jsonParams = getDefaultParameters();
            NetworkHelper.ServiceResponse response = NetworkHelper.sendUserContentToServer("PutUserContentItemEx", jsonParams, userNote);
            if(response != null)
            {
                if(!response.isError())
                {
                    try
                    {
                        updatedContent = UserContentItem.getUserContentItemFromJSONObject(response.data.optJSONObject("userItem"));
                    }
                    catch(Exception e)
                    {
                        getLogger().error("Sync error updating content", e);
                    }
                }
            }
        }
        return updatedContent;
    }

    /**
     * Wraps updateUserContent in doWork. Every null result, whatever its cause, is reported as -1
     * with an empty message.
     */
    public void updateUserContentAsync(final UserContentItem userNote, final ManagerHelper.CallbackWithResult<UserContentItem> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                UserContentItem updatedItem = null;
                try
                {
                    updatedItem = updateUserContent(userNote);
                }
                catch(UserNotLoggedInException e)
                {

                }

                if(updatedItem != null)
                {
                    handleCallbackWithResult(callback, updatedItem);
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "updateUserContentAsync");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Pages through GetUserContentList. Each request passes the moreContentOffset from the
     * previous response, and the loop stops when that value is 0 or absent. Example: offsets 0,
     * then 50, then 0 mean two requests. A failed page discards what was gathered and reports the
     * error; success passes the combined list.
     */
    public void getUserContentList(final ManagerHelper.CallbackWithResult<List<UserContentItem>> callback) throws UserNotLoggedInException
    {
        checkLogin();
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                List<UserContentItem> serverContent = new ArrayList<UserContentItem>();
                NetworkHelper.ServiceResponse response = null;
                int offset = 0;

                do
                {
                    // Locale.US keeps the formatted offset in ASCII digits whatever the device
                    // locale is.
                    String sURL = String.format(Locale.US, "GetUserContentList/%s?o=%d", getUserSession().getLoginToken(), offset);
                    response = NetworkHelper.sendGETRequestToServer(sURL);
                    if(response != null && !response.isError())
                    {
                        List<UserContentItem> contentList = UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems"));
                        serverContent.addAll(contentList);
                        // A missing or zero moreContentOffset ends the loop after this page.
                        offset = response.data.optInt("moreContentOffset", 0);
                    }
                    else
                    {
                        // The failing response stays in the response variable, so the checks after
                        // the loop report its error.
                        break;
                    }
                } while(offset > 0);

                // Only the last response decides the outcome; items from earlier successful pages
                // are dropped when a later page fails.
                if(response == null)
                {
                    handleCallbackError(callback, -1, "");
                }
                else if(!response.isError())
                {
                    handleCallbackWithResult(callback, serverContent);
                }
                else
                {
                    handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
            }, "getUserContentList");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches user content of one type changed since lastSyncTimestamp and blocks until done.
     * Returns the items, the server's new timestamp and its moreData flag. When offline or on any
     * failure it returns an empty list, the timestamp it was given and false, so a later call can
     * repeat with the same value.
     */
    public Triple<List<UserContentItem>, String, Boolean> getUserContentByType(String sType, String lastSyncTimestamp)
    {
        List<UserContentItem> serverContent = new ArrayList<UserContentItem>();
        boolean bMoreData = false;
        if(NetworkUtils.isConnected())
        {
            String sURL = String.format("GetUserContentForType/%s/%s?t=%s", getUserSession().getLoginToken(), NetworkHelper.URLEncodeItem(sType), NetworkHelper.URLEncodeItem(lastSyncTimestamp));
            NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sURL);
            if(response != null && !response.isError())
            {
                List<UserContentItem> contentList = UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems"));
                serverContent.addAll(contentList);
                bMoreData = response.data.optBoolean("moreData");
                // The server timestamp replaces the argument, ready to pass into the next call
                // while moreData is true.
                lastSyncTimestamp = response.data.optString("serverTimestamp");
            }
        }
        return new Triple<List<UserContentItem>, String, Boolean>(serverContent, lastSyncTimestamp, bMoreData);
    }

    /**
     * Downloads an item in two steps. getAppContentItemInfo fetches the item's metadata and builds
     * the typed item, then getAppContentItem downloads its file and reports progress and the
     * result to the same callback. Errors from the first step are forwarded to that callback
     * unchanged.
     */
    public <T extends AppContentItem> void getAppContentItemAsync(final String itemID, final ManagerHelper.CallbackWithProgressAndResult<T> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() -> getAppContentItemInfo(itemID, new ManagerHelper.CallbackWithResult<T>()
            {
                @Override
                public void onSuccess(T appContentItem)
                {
                    getAppContentItem(appContentItem, callback);
                }

                @Override
                public void onError(int nCode, String sError)
                {
                    handleCallbackError(callback, nCode, sError);
                }
            }), "getAppContentItem", true);
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Downloads an item's file into the cache directory and blocks until done. It needs more free
     * space than getRequiredDownloadAndWorkSize, takes the item's URL or asks the content service
     * by ID, and writes under the server file name or a temp name. Returns the absolute path, or
     * null on failure. Codes: 10 no space, 3 no connection, 6 copy failure, 2 other failures, 1000
     * offline.
     */
    public <T extends AppContentItem> String getAppContentItem(final T appContentItem, final ManagerHelper.CallbackWithProgressAndResult<T> callback)
    {
        if(NetworkUtils.isConnected())
        {
            long itemSize = appContentItem.getRequiredDownloadAndWorkSize();
            long availableSpace = Managers.get(StorageManager.class).getAvailableSpace();
            // The comparison is strict, so free space exactly equal to the required size is
            // refused with code 10.
            if(availableSpace > itemSize)
            {
                String downloadFile = null;
                HttpURLConnection conn = null;
                InputStream httpInput = null;
                try
                {
                    if(!appContentItem.getUrl().isEmpty())
                    {
                        conn = NetworkHelper.createGETConnection(appContentItem.getUrl());
                    }
                    else
                    {
                        conn = NetworkHelper.getAppContentFromServer(appContentItem.getId(), "");
                    }

                    if(conn != null)
                    {
                        try
                        {
                            handleCallbackProgressStart(callback, appContentItem);

                            File out;
                            if (appContentItem.getServerFilename() != null && appContentItem.getServerFilename().length() > 0)
                            {
                                // getFileInDirectory throws IOException when the server-supplied
                                // name resolves outside the cache directory, such as "../x". The
                                // inner catch turns that into code 6.
                                out = getFileInDirectory(Managers.get(StorageManager.class).getCachePath(), appContentItem.getServerFilename());
                            }
                            else {
                                // Without a server file name, a uniquely named temp file is
                                // created in the cache directory.
                                out = File.createTempFile("appcontent", ".tmp", new File(Managers.get(StorageManager.class).getCachePath()));
                            }

                            httpInput = new BufferedInputStream(conn.getInputStream(), 65536);
                            // The size declared in the item's metadata is the denominator for
                            // progress, not the number of bytes actually received.
                            int nLength = appContentItem.getSize();

                            byte[] buffer = new byte[65536];
                            int read;
                            int total = 0;
                            FileOutputStream fostream = new FileOutputStream(out);
                            BufferedOutputStream bostream = new BufferedOutputStream(fostream);
                            try
                            {
                                while((read = httpInput.read(buffer)) >= 0)
                                {
                                    if(read > 0)
                                    {
                                        bostream.write(buffer, 0, read);
                                        total += read;
                                        // Progress is a percentage of the declared size. Example:
                                        // 32768 bytes read out of 131072 gives 25.
                                        handleCallbackWithProgress(callback, appContentItem, total / (float) nLength * 100);
                                    }
                                }

                                // The data is flushed through the buffered stream and then synced
                                // through the file descriptor, so it is on storage before the
                                // caller is told the file is ready.
                                FileDescriptor fd = fostream.getFD();
                                bostream.flush();
                                fd.sync();
                            }
                            finally
                            {
                                // Closing the buffered stream also closes the underlying
                                // FileOutputStream.
                                bostream.close();
                            }

                            if(out.exists())
                            {
                                downloadFile = out.getAbsolutePath();
                                appContentItem.setLocalFile(downloadFile);
                                // The local file path is set on the item before the callback, so
                                // the receiver can read it from the item it is given.
                                handleCallbackWithResult(callback, appContentItem);
                            }
                            else
                            {
                                handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                            }
                        }
                        catch(IOException e)
                        {
                            getLogger().error("error downloading app content", e);
                            handleCallbackError(callback, 6, e.getMessage());
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, 3, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                    }
                }
                catch(NetworkHelper.ContentNotAvailableException | IOException e)
                {
                    handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                }
                finally
                {
                    if(conn!=null)
                    {
                        // When a connection was opened, it is released on every path, including
                        // failures.
                        conn.disconnect();
                    }
                }

                return downloadFile;
            }
            else
            {
                handleCallbackError(callback, 10, BibleApplication.getContext().getString(R.string.not_enough_storage_space_to_download));
            }
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
        return null;
    }

    /**
     * Pages through GetAppContentList for a content type, using "all" when it is null. The filter
     * gets ";showunpublished" when allowed and then ";language=" plus the device language tag.
     * Example: filter "audio" without unpublished access becomes "audio;language=en-US". An empty
     * page aborts with -2 "no content", and an unparsable page with -1; either discards earlier
     * pages.
     */
    public <T extends AppContentItem> void getAppContentList(final String type, final String filter, final ManagerHelper.CallbackWithResult<List<T>> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                List<T> appContentList = new ArrayList<T>();
                NetworkHelper.ServiceResponse response;
                int offset = 0;
                String contentType = type;
                if(contentType == null)
                {
                    contentType = "all";
                }
                String filterParam = filter == null ? "" : filter;
                filterParam += (isShowUnpublishedContent() ? ";showunpublished" : "");

                filterParam += ";language=" + Locale.getDefault().toLanguageTag();

                do
                {
                    String sParams = String.format(Locale.US, "GetAppContentList/%s?t=%s&p=%s&f=%s&o=%d", getAppLoginServerID(), NetworkHelper.URLEncodeItem(contentType), NetworkHelper.URLEncodeItem(BillingManager.manager().getStoreName()), NetworkHelper.URLEncodeItem(filterParam), offset);
                    response = NetworkHelper.sendGETRequestToServer(sParams);
                    if(!response.isError())
                    {
                        JSONArray contentListJSON = response.data.optJSONArray("appContentList");
                        if(contentListJSON != null && contentListJSON.length() > 0)
                        {
                            List<T> contentList = null;
                            try
                            {
                                // The unchecked cast assumes the factory builds items of the
                                // caller's type T. The static block at the end of this class
                                // registers two classes with this factory.
                                contentList = (List<T>) AppContentItem.AppContentFactory.JSONArrayToAppContentList(contentListJSON);
                                appContentList.addAll(contentList);
                                // An offset of 0 or a missing offset ends paging after this page.
                                offset = response.data.optInt("moreContentOffset", 0);
                            }
                            catch(InvalidAppContentItemException e)
                            {
                                handleCallbackError(callback, -1, e.getMessage());
                                return;
                            }
                        }
                        else
                        {
                            handleCallbackError(callback, -2, "no content");
                            return;
                        }
                    }
                    else
                    {
                        // Breaking out keeps the error response for the final check, which reports
                        // it instead of the partial list.
                        break;
                    }
                }
                while(offset > 0);

                if(!response.isError())
                {
                    handleCallbackWithResult(callback, appContentList);
                }
                else
                {
                    handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
            }, "getAppContentList", true);
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches one item's metadata by URL-encoded ID and turns it into an AppContentItem through
     * the factory, which picks the class from the registered content types. Codes: -1 for an
     * invalid item or a missing response, -2 when appContentItem is absent.
     */
    public <T extends AppContentItem> void getAppContentItemInfo(final String itemID, final ManagerHelper.CallbackWithResult<T> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String sURL = String.format("GetAppContentItemInfo/%s?id=%s", getAppLoginServerID(), NetworkHelper.URLEncodeItem(itemID));
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sURL);
                if(response == null)
                {
                    handleCallbackError(callback, -1, "");
                }
                else if(!response.isError())
                {
                    JSONObject contentListJSON = response.data.optJSONObject("appContentItem");
                    if(contentListJSON != null)
                    {
                        try
                        {
                            T contentItem = (T)AppContentItem.AppContentFactory.createItem(contentListJSON);
                            handleCallbackWithResult(callback, contentItem);
                        }
                        catch(InvalidAppContentItemException e)
                        {
                            handleCallbackError(callback, -1, e.getMessage());
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, -2, "no content");
                    }
                }
                else
                {
                    handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
            }, "getAppContentList");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Posts feedback together with its user settings through NetworkHelper.postUserFeedback and
     * passes back the server's feedbackStatus. A null feedback is reported as -2 only after the
     * online check, from inside doWork.
     */
    public void putUserFeedback(final Feedback feedback, final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                if(feedback != null)
                {
                    JSONObject jsonParams = getDefaultParameters();
                    try
                    {
                        // The Feedback object's userSettings are added to the default parameters,
                        // and postUserFeedback receives both the feedback and these parameters.
                        jsonParams.put("userSettings", feedback.getUserSettings());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    NetworkHelper.ServiceResponse response = NetworkHelper.postUserFeedback(feedback, jsonParams);
                    if(response != null)
                    {
                        if(!response.isError())
                        {
                            String sFeedbackStatus = response.data.optString("feedbackStatus");
                            handleCallbackWithResult(callback, sFeedbackStatus);
                        }
                        else
                        {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, -1, "Unable to send feedback");
                    }
                }
                else
                {
                    handleCallbackError(callback, -2, "Missing feedback object");
                }
            }, "putUserFeedback");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    //FSUID - fsuid=clientID&fslt=loginToken&fsaid=applicationID&fsdid=deviceID
    public String addLoginDetailsToUrlParams(String link)
    {
        // Rewrites only links that start with "https", ignoring case. An "fsli=1" marker becomes
        // the login query shown above, or "fsuid=no" when logged out. ##CLIENT_ID## and
        // ##EMAIL_ADDRESS## placeholders are filled in, or emptied when unknown. Other links are
        // logged and returned unchanged, and null returns null.
        if(link != null)
        {
            if(link.toLowerCase().startsWith("https"))
            {
                if(link.toLowerCase().contains("fsli=1"))
                {
                    String linkToReturn = null;

                    if(isLoggedIn())
                    {
                        // Only the device ID is URL-encoded; client ID, token and app ID are
                        // inserted as they are. Example: "?fsli=1&x=2" becomes
                        // "?fsuid=C&fslt=T&fsaid=A&fsdid=D&x=2".
                        String loginInfo =
                                String.format("fsuid=%s&fslt=%s&fsaid=%s&fsdid=%s",
                                        getUserSession().getClientID(),
                                        getUserSession().getLoginToken(),
                                        getAppLoginServerID(),
                                        NetworkHelper.URLEncodeItem(DeviceUtils.getDeviceID()));

                        linkToReturn = link.replace("fsli=1", loginInfo);   //user logged in
                    }
                    else
                    {
                        linkToReturn = link.replace("fsli=1", "fsuid=no");  //user not logged in
                    }

                    link = linkToReturn;
                }

                if(link.toUpperCase().contains("##EMAIL_ADDRESS##") || link.toUpperCase().contains("##CLIENT_ID##"))
                {
                    if(LoginManager.manager().isLoggedIn())
                    {
                        link = link.replace("##CLIENT_ID##", LoginManager.manager().getUserSession().getClientID());
                    }
                    else
                    {
                        link = link.replace("##CLIENT_ID##", "");
                    }

                    // The email is inserted whenever the session holds a non-empty one, even when
                    // logged out, and it is URL-encoded first.
                    if(manager().getUserSession().getEmailAddress() != null && !manager().getUserSession().getEmailAddress().isEmpty())
                    {
                        link = link.replace("##EMAIL_ADDRESS##", NetworkHelper.URLEncodeItem(manager().getUserSession().getEmailAddress()));
                    }
                    else
                    {
                        link = link.replace("##EMAIL_ADDRESS##", "");
                    }
                }
            }
            else
            {
                getLogger().info("Request to add data to NON-https url. Skipping request: " + link);
            }
        }
        return link;
    }

    /**
     * Asks the server whether the logged-in user owns a SKU. The callback gets a RegisteredItem
     * when the product is owned and described, null when it is not owned or no product object came
     * back, code 5 when not logged in, and 1000 when offline.
     */
    public void checkItemOwned(final String purchasePackage, final ManagerHelper.CallbackWithResult<RegisteredItem> callback)
    {
        if(isLoggedIn())
        {
            if(NetworkUtils.isConnected())
            {
                doWork(() ->
                {
                    String sURL = String.format("CheckItemOwned/%s?sku=%s", getUserSession().getLoginToken(), NetworkHelper.URLEncodeItem(purchasePackage));
                    NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sURL);
                    if(!response.isError())
                    {
                        boolean bOwned = response.data.optBoolean("productOwned", false);
                        if(bOwned)
                        {
                            JSONObject itemJSON = response.data.optJSONObject("product");
                            if(itemJSON!=null)
                            {
                                RegisteredItem itemInfo = new RegisteredItem();
                                itemInfo.sku = itemJSON.optString("sku");
                                itemInfo.downloadToken = itemJSON.optString("downloadToken");
                                itemInfo.receipt = itemJSON.optString("receipt");
                                itemInfo.expirationMS = itemJSON.optLong("expirationMS");
                                itemInfo.rented = itemJSON.optBoolean("rented");
                                itemInfo.rentedDateMS = itemJSON.optLong("rentedDateMS");
                                itemInfo.rentalExpiresMS = itemJSON.optLong("rentalExpiresMS");
                                itemInfo.rentalStartedMS = itemJSON.optLong("rentalStartedMS");
                                itemInfo.rentalPeriodDays = itemJSON.optLong("rentalPeriodDays");
                                itemInfo.rentalWatchHours = itemJSON.optLong("rentalWatchHours");

                                handleCallbackWithResult(callback, itemInfo);
                            }
                            else
                            {
                                // An owned item without a product object is reported the same way
                                // as an item that is not owned.
                                handleCallbackWithResult(callback, null);
                            }
                        }
                        else
                        {
                            handleCallbackWithResult(callback, null);
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }

                }, "checkItemOwned");
            }
            else
            {
                handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            }
        }
        else
        {
            handleCallbackError(callback, 5, BibleApplication.getContext().getString(R.string.user_not_logged_in));
        }
    }

    /**
     * Validates a store receipt with the store-support service, choosing the endpoint by store
     * name. A missing or empty receipt fails at once with -1001. On HTTP 200 the body is parsed
     * into a JSONObject for the callback; any other status passes the status code and decoded
     * error body. When offline, the method returns without calling the callback.
     */
    public void validateReceipt(final Product purchase, final ManagerHelper.CallbackWithResult<JSONObject> callback)
    {
        if(NetworkUtils.isConnected())
        {
            if(purchase.getReceipt() == null || purchase.getReceipt().isEmpty())
            {
                handleCallbackError(callback, -1001, "Missing receipt");
                return;
            }

            doWork(() ->
            {
                String receiptUrl;
                String storeName = BillingManager.manager().getStoreName();

                // Any store name other than the one matched here, ignoring case, uses the second
                // endpoint.
                if(storeName.equalsIgnoreCase("amazon"))
                {
                    receiptUrl = "https://storesupport.example/storesupport/api/validateamazon";
                }
                else
                {
                    receiptUrl = "https://storesupport.example/storesupport/api/validategoogle";
                }

                JSONObject jsonParams = getDefaultParameters();
                try
                {
                    jsonParams.put("storeReceipt", purchase.getReceipt());
                    jsonParams.put("sku", purchase.getId());
                    // appId is the Android package name of the running app.
                    jsonParams.put("appId", BibleApplication.getContext().getPackageName());
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    HttpURLConnection conn = NetworkUtils.openUrlPOSTConnection(receiptUrl, NetworkHelper.getUserAgent(), jsonParams);
                    int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK)
                    {
                        String result = FileUtils.read(conn.getInputStream());

                        if(result != null)
                        {
                            JSONObject purchaseInfo = new JSONObject(result);
                            handleCallbackWithResult(callback, purchaseInfo);
                        }
                    }
                    else
                    {
                        String sError = getResponseError(conn.getErrorStream());
                        handleCallbackError(callback, responseCode, sError);
                    }
                }
                catch(IOException | JSONException e)
                {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Resolves fileName inside directory and rejects it unless its canonical path starts with the
     * directory's canonical path plus a separator. Example: for directory /c, "a.bin" gives
     * /c/a.bin and is accepted, while "../x" gives /x and is rejected. The added separator also
     * rejects sibling paths such as /cache2 under /cache.
     */
    private static File getFileInDirectory(String directory, String fileName) throws IOException
    {
        File file = new File(directory, fileName);
        String basePath = new File(directory).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if(!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
        {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Reads an HTTP error body into a string. It returns "" when there is no error stream and the
     * exception message when reading fails. Bodies shorter than 200 bytes in the platform encoding
     * are decoded again from those bytes as UTF-16LE.
     */
    private String getResponseError(InputStream es)
    {
        String sError = "";
        if(es != null)
        {
            try
            {
                sError = FileUtils.read(es);

                if(sError.getBytes().length < 200)
                {
                    sError = new String(sError.getBytes(), StandardCharsets.UTF_16LE);
                }
            }
            catch(Exception e)
            {
                sError = e.getMessage();
            }
        }
        return sError;
    }

    /**
     * Fetches the subscriptions offered for this package and store from the store-support service;
     * the flags value follows isShowUnpublishedContent. On HTTP 200 the body is parsed as a JSON
     * array for the callback; any other status reports the status code with the decoded error
     * body. When offline, no callback is made.
     */
    public void getAvailableSubscriptionsList(final ManagerHelper.CallbackWithResult<JSONArray> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String url = String.format("https://storesupport.example/storesupport/api/availablesubscription/%s/%s?flags=%s",
                        BibleApplication.getContext().getPackageName(),
                        BillingManager.manager().getStoreName(),
                        isShowUnpublishedContent() ? "showunpublished" : "production");
                try
                {
                    HttpURLConnection conn = NetworkUtils.createUrlConnection(url, NetworkHelper.getUserAgent());
                    conn.setRequestMethod("GET");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK)
                    {
                        String result = FileUtils.read(conn.getInputStream());

                        if(result != null)
                        {
                            JSONArray jsonProducts = new JSONArray(result);
                            handleCallbackWithResult(callback, jsonProducts);
                        }
                    }
                    else
                    {
                        String sError = getResponseError(conn.getErrorStream());
                        handleCallbackError(callback, responseCode, sError);
                    }
                }
                catch(IOException | JSONException e)
                {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Sends a messaging token with the new and previous endpoint keys as encoded query values and
     * the default parameters as the body. A missing response is reported as -200. When offline,
     * the callback is not called.
     */
    public void updateRemoteMessagingEndpoint(final String token, final String endpointKey, final String previousEndpointKey, final ManagerHelper.Callback callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();

                String sParams = String.format("UpdateRemoteMessagingEndpoint?t=%s&e=%s&oe=%s", NetworkHelper.urlParameterEncoder(token), NetworkHelper.urlParameterEncoder(endpointKey), NetworkHelper.urlParameterEncoder(previousEndpointKey));
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(sParams, jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        handleCallback(callback);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -200, "");
                }
            }, "updateRemoteMessagingToken");
        }
    }

    /**
     * Posts a URL and token, both URL-encoded, to ExchangeUrl, with exchangeType placed in the
     * path as given. The callback gets the returned url text, or "" when it is absent.
     */
    public void exchangeUrl(final String exchangeType, final String url, final String token, final ManagerHelper.CallbackWithResult<String> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                JSONObject jsonParams = getDefaultParameters();

                String sURL = String.format("ExchangeUrl/%s?url=%s&t=%s", exchangeType, NetworkHelper.URLEncodeItem(url), NetworkHelper.URLEncodeItem(token));

                NetworkHelper.ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(sURL, jsonParams);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        String sUrl = response.data.optString("url");
                        handleCallbackWithResult(callback, sUrl);
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "forgotPassword");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Checks whether a license for a product is available to this user and device. Logged-out
     * callers send "0000" in place of a login token. The callback gets the product paired with
     * licenseAvailable. Afterwards the response may request refreshes: refreshUserProducts
     * restores store purchases and refreshDeviceProducts re-reads the device items, neither
     * waiting for the other.
     */
    public void checkForAvailableLicense(final String product, final ManagerHelper.CallbackWithResult<Pair<String, Boolean>> callback)
    {
        if(NetworkUtils.isConnected())
        {
            doWork(() ->
            {
                String sURL = String.format("checkforavailablelicense/%s?a=%s&p=%s&d=%s",
                        NetworkHelper.URLEncodeItem(isLoggedIn() ? getUserSession().getLoginToken() : "0000"),
                        NetworkHelper.URLEncodeItem(getAppLoginServerID()),
                        NetworkHelper.URLEncodeItem(product),
                        NetworkHelper.URLEncodeItem(getDeviceId()));

                NetworkHelper.ServiceResponse response = NetworkHelper.sendGETRequestToServer(sURL);
                if(response != null)
                {
                    if(!response.isError())
                    {
                        boolean bIsLicenseAvailable = response.data.optBoolean("licenseAvailable", false);
                        handleCallbackWithResult(callback, new Pair<String, Boolean>(product, bIsLicenseAvailable));
                        if(response.data.optBoolean("refreshUserProducts", false))
                        {
                            BillingManager.manager().restorePurchases(false);
                        }
                        if(response.data.optBoolean("refreshDeviceProducts", false))
                        {
                            getRegisteredDeviceAppItems(null);
                        }
                    }
                    else
                    {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else
                {
                    handleCallbackError(callback, -1, "");
                }
            }, "checkForAvailableLicense");
        }
        else
        {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Created by initialize and released by shutdown, so it is null whenever the manager is not
     * initialized.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * A non-static inner class, so it can call this manager's checkForOrgUpdates. Each foreground
     * broadcast refreshes both the default menu and the user's organization.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("enteredForeground".equals(action))
            {
                checkForOrgUpdates();
            }
        }
    }

    /**
     * Runs once when the class loads, mapping the two content MIME types to their item classes
     * before getAppContentItemInfo or getAppContentList asks the factory to build items.
     */
    static
    {
        //register application content below
        AppContentItem.AppContentFactory.registerClass(PackageDataContentItem.class, "application/fs.bible.package.data");
        AppContentItem.AppContentFactory.registerClass(BibleAppContentItem.class, "application/fs.bible");
    }
}
