/*
 * Turns integer response codes from the login server into localized user messages, builds the JSON
 * body template sent with server requests, and exposes the current user's login state. The user
 * session is loaded lazily on the first getUserSession call and cached in a field. Later calls to
 * getDefaultParameters, isLoggedIn and checkLogin all read that same cached session.
 * LoginEventSync gives subclasses empty callbacks to override for login, logout, organization and
 * registration events. The helper is a ManagerHelper parameterized by LoginStatusNotifier, and
 * createNotifier supplies that notifier.
 */
package com.jalrafen.audiobible.login;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerHelper
        extends ManagerHelper <LoginStatusNotifier>
{
    /* **********************************************************************************************
     *  Class Interfaces, Enums, and Inner Classes
     ********************************************************************************************** */
    
    public static abstract class LoginEventSync
            extends EventSync
    {
        /** Called when a new user has been logged in to the server.
         * @param emailAddress The email address of the user that was logged in.
         */
        public void onUserLogin(String emailAddress)
        {
            
        }
         
        /** Called when a user has been logged out.
         * @param emailAddress The email address of the user that was logged out.
         */
        public void onUserLogout(String emailAddress)
        {
            
        }
         
        /** Called when the user has had their organization changed.
         */
        public void OrganizationUpdated()
        {
            
        }
        
        /** Processes registered device related items received from the server.
         * @param items The list of @see RegisteredItem instances that were parsed from the
         * server's response.
         */
        public void onDeviceItemsRegistered(List <RegisteredItem> items)
        {
            
        }
        
        /** Processes user registered items received from the server.
         * @param items The list of @see RegisteredItem instances that were parsed from the server's
         * response.
         */
        public void onItemsRegistered(List <RegisteredItem> items)
        {
            
        }

        // Event Notifications that are passed from the server.
        public static final String LOGIN_EVENT_USER_LOGGED_IN = "UserloggedInNotification";
        public static final String LOGIN_EVENT_USER_LOGGED_OUT = "UserloggedOutNotification";
        public static final String LOGIN_EVENT_USER_ORG_UPDATED = "UserOrgUpdatedNotification";
        public static final String LOGIN_EVENT_EMAIL_FIELD = "UserLoggedinEventEmailAddress";
    }
    
    /**
     * Order matters here: getMessageFromServerCode treats the server's integer code as an index
     * into values(). With these 38 constants, code 0 is MISSING_CLIENT_INFO, 18 is
     * USER_ACCOUNT_CREATED and 37 is ACCESS_UPDATE_FAILED. Inserting, removing or reordering a
     * constant silently shifts every later code onto a different message.
     */
    public enum SERVICE_RESPONSE_CODES
    {
        MISSING_CLIENT_INFO,
        DEVICE_REGISTRATION_FAILED,
        MISSING_USERNAME,
        MISSING_EMAILADDRESS,
        MISSING_PASSWORD,
        USERNAME_EXISTS,
        EMAILADDRESS_EXISTS,
        PASSWORD_LENGTH_INVALID,
        USER_REGISTRATION_ERROR,
        EMAILADDRESS_NOTVALID,
        USERNAME_NOT_FOUND,
        INCORRECT_PASSWORD,
        FORGOT_PASSWORD_ERROR,
        EMAILADDRESS_NOT_FOUND,
        SETTINGS_CHANGE_ERROR,
        MISSING_NEW_PASSWORD,
        MISSING_DEVICE_ID,
        CLIENT_NOT_LOGGED_IN,
        USER_ACCOUNT_CREATED,
        USER_LOGIN_TOKEN,
        UNABLE_TO_CHANGE_PASSWORD,
        USER_ACCOUNT_NOT_VERIFIED,
        NOT_AUTHORIZED,
        GENERAL_ERROR,
        INCORRECT_LOGIN_SERVICE,
        ERROR_VALIDATING_FB_USER,
        LOGOUT_FAILED,
        LOGIN_LIMIT_REACHED,
        TWITTER_ACCOUNT_NOT_LINKED,
        REDEMPTION_CODE_DOES_NOT_EXIST,
        REDEMPTION_CODE_ALREADY_REDEEMED,
        REDEMPTION_CODE_GENERATION_ERROR,
        REDEMPTION_CODE_EXPIRED,
        REDEMPTION_CODE_REDEMPTIONS_EXCEEDED,
        REDEMPTION_CODE_DETAILS,
        ACCESS_TOKEN,
        INVALID_APP_ID,
        ACCESS_UPDATE_FAILED,
    };

    /**
     * Map of business signal constants with user messages
     * @param serverResponseCode this is the code received from the server on each response
     * @param serverMsg the message sent by the server, returned when no localized text applies
     * @return String representing a user friendly error message
     */
    public static String getMessageFromServerCode(int serverResponseCode, String serverMsg)
    {
        // Zero means no localized text was chosen, and it leads to returning serverMsg at the end.
        int textId = 0;
        // Only codes 0 through 37 index the enum. A negative code or one of 38 or more skips the
        // switch and goes to the branches below.
        if (serverResponseCode >= 0
                && serverResponseCode < LoginManagerHelper.SERVICE_RESPONSE_CODES.values().length)
        {
            switch (LoginManagerHelper.SERVICE_RESPONSE_CODES.values()[serverResponseCode])
            {
                case USER_ACCOUNT_CREATED:
                    {
                        textId = R.string.account_created_you_may_login_msg;
                        break;
                    }
                case MISSING_USERNAME:
                    {
                        textId = R.string.missing_username;
                        break;
                    }
                case MISSING_EMAILADDRESS:
                    {
                        textId = R.string.missing_emailaddress;
                        break;
                    }
                case MISSING_PASSWORD:
                    {
                        textId = R.string.missing_password;
                        break;
                    }
                case USERNAME_EXISTS:
                    {
                        textId = R.string.username_exists;
                        break;
                    }
                case EMAILADDRESS_EXISTS:
                    {
                        textId = R.string.emailaddress_exists;
                        break;
                    }
                case PASSWORD_LENGTH_INVALID:
                    {
                        textId = R.string.password_length_invalid;
                        break;
                    }
                case USER_REGISTRATION_ERROR:
                    {
                        textId = R.string.user_registration_error;
                        break;
                    }
                case EMAILADDRESS_NOTVALID:
                    {
                        textId = R.string.emailaddress_notvalid;
                        break;
                    }
                case USERNAME_NOT_FOUND:
                    {
                        textId = R.string.username_not_found;
                        break;
                    }
                case INCORRECT_PASSWORD:
                    {
                        textId = R.string.incorrect_password;
                        break;
                    }
                case FORGOT_PASSWORD_ERROR:
                    {
                        textId = R.string.forgot_password_error;
                        break;
                    }
                case EMAILADDRESS_NOT_FOUND:
                    {
                        textId = R.string.emailaddress_not_found;
                        break;
                    }
                case SETTINGS_CHANGE_ERROR:
                    {
                        textId = R.string.settings_change_error;
                        break;
                    }
                case MISSING_NEW_PASSWORD:
                    {
                        textId = R.string.missing_new_password;
                        break;
                    }
                case CLIENT_NOT_LOGGED_IN:
                    {
                        textId = R.string.client_not_logged_in;
                        break;
                    }
                case UNABLE_TO_CHANGE_PASSWORD:
                    {
                        textId = R.string.unable_to_change_password;
                        break;
                    }
                case USER_ACCOUNT_NOT_VERIFIED:
                    {
                        textId = R.string.user_account_not_verified;
                        break;
                    }
                case NOT_AUTHORIZED:
                    {
                        textId = R.string.not_authorized;
                        break;
                    }
                case GENERAL_ERROR:
                    {
                        textId = R.string.general_error;
                        break;
                    }
                case LOGOUT_FAILED:
                    {
                        textId = R.string.logout_failed;
                        break;
                    }
                case LOGIN_LIMIT_REACHED:
                    {
                        textId = R.string.login_limit_reached;
                        break;
                    }
                case REDEMPTION_CODE_DOES_NOT_EXIST:
                    {
                        textId = R.string.redemption_code_does_not_exist;
                        break;
                    }
                // Two distinct codes share one message: already redeemed (30) and redemptions
                // exceeded (33).
                case REDEMPTION_CODE_ALREADY_REDEEMED:
                case REDEMPTION_CODE_REDEMPTIONS_EXCEEDED:
                    {
                        textId = R.string.redemption_code_already_redeemed;
                        break;
                    }
                case REDEMPTION_CODE_GENERATION_ERROR:
                    {
                        textId = R.string.redemption_code_generation_error;
                        break;
                    }
                case REDEMPTION_CODE_EXPIRED:
                    {
                        textId = R.string.redemption_code_expired;
                        break;
                    }
                // Codes with no case, such as 0, 1, 16, 19, 24, 25, 28 and 34 to 37, leave textId
                // at 0. For those, the server's own message is returned.
                default:
                {
                    break;
                }
            }
        }
        else if (serverResponseCode == 1000)
        {
            textId = R.string.network_error;
        }
        else
        {
            // Any other out-of-range code, including negative ones, gets the generic unknown-error
            // text.
            textId = R.string.server_unknown_error;
        }

        String message;
        
        if (textId != 0)
        {
            // The string is looked up in the user's preferred app locale rather than the device's
            // default locale.
            message = LanguageUtils.getLocalizedString(BibleApplication.getContext(),
                    textId, UserSettings.getPreferredLocale());
        }
        else
        {
            message = "";
        }

        // If the localized lookup yields an empty string, the code falls back to serverMsg, which
        // is returned unchanged even when it is null.
        if (!message.isEmpty())
        {
            return message;
        }
        return serverMsg;
    }
    
    /* **********************************************************************************************
     * Class Attributes
     ********************************************************************************************** */
    protected static final String kStatusKey = "Status";
    
    /* **********************************************************************************************
     * Class Methods
     ********************************************************************************************** */
    public static String getAppLoginServerID()
    {
        // A fixed identifier; getDefaultParameters also sends it as the AppID field of every
        // request body.
        return "com.jalrafen.public.reading.es";
    }
    
    /* **********************************************************************************************
     * Member Attributes
     ********************************************************************************************** */
    private UserSession _userSession;

    /* **********************************************************************************************
     * Methods
     ********************************************************************************************** */
    @Override
    protected LoginStatusNotifier createNotifier()
    {
        // Supplies the concrete notifier type that this helper's ManagerHelper base is
        // parameterized with.
        return new LoginStatusNotifier();
    }
    
    /**
     * The first call loads the session through UserSession.load and keeps it. Every later call in
     * this helper returns that same cached object instead of reloading it.
     */
    public UserSession getUserSession()
    {
        if (_userSession == null)
        {
            _userSession = UserSession.load();
        }

        return _userSession;
    }

    /** This method creates and returns a JSON object with various properties that is
     * commonly sent to a server via an HTTP request.
     * @return A JSON object that will be used as the HTTP POST body template.
     */
    public JSONObject getDefaultParameters()
    {
        // A new object is built on each call, so callers can add request-specific fields without
        // affecting other requests.
        JSONObject params = new JSONObject();

        try
        {
            params.put("AppID", getAppLoginServerID());
            // The store name is sent twice, once under Store and once under platform.
            params.put("Store", Managers.get(BillingManager.class).getStoreName());
            params.put("platform", Managers.get(BillingManager.class).getStoreName());
            params.put("AppVersion", BibleApplication.getVersion());
            params.put("Language", UserSettings.getPreferredLocale().toLanguageTag());
            params.put("menuVersion", "2");
            // Token is added only when it is non-null and non-empty. A user who has no login token
            // sends a body without the key, not one with a blank value.
            if (getUserSession().getLoginToken() != null &&
                !getUserSession().getLoginToken().isEmpty())
            {
                params.put("Token", getUserSession().getLoginToken());
            }

            // ClientID follows the same rule as Token: the key is left out when the value is null
            // or empty.
            if (getUserSession().getClientID() != null &&
                !getUserSession().getClientID().isEmpty())
            {
                params.put("ClientID", getUserSession().getClientID());
            }

            // Produces a string of the form "device [model (product)]" from the three Build
            // fields.
            String deviceName = Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]";
            params.put("DeviceModel", deviceName);
            params.put("DeviceID", getDeviceId());
            // Combines the kernel version from the os.version system property with the Android
            // release name and the numeric API level, giving "kernel (release) API vN".
            String deviceOS = System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") "
                    + "API v" + Build.VERSION.SDK_INT;
            params.put("DeviceOS", deviceOS);
        }
        catch (JSONException e)
        {
            // The exception is logged, not rethrown. The caller still gets params holding
            // whichever fields were put before the failure.
            getLogger().error("Error processing default server params", e);
        }
            return params;
    }

    public String getDeviceId()
    {
        ContentResolver contextResolver = BibleApplication.getContext().getContentResolver();
        // Reads the platform's ANDROID_ID through the application context's ContentResolver. Every
        // call reads it afresh rather than caching it.
        return Settings.Secure.getString(contextResolver, Settings.Secure.ANDROID_ID);
    }

    public boolean isLoggedIn()
    {
        // Delegates to the cached session, which is loaded first if this is the first session
        // access.
        return getUserSession().isLoggedIn();
    }

    private void throwUserNotLoggedInException() throws UserNotLoggedInException
    {
        // The exception carries whatever email address the session currently holds.
        throw new UserNotLoggedInException(getUserSession().getEmailAddress());
    }

    /** Verifies whether the client is currently logged in and, if not, an exception containing
     * some information about the current state is thrown.
     * @throws UserNotLoggedInException Thrown when the client is not logged in.
     */
    public void checkLogin() throws UserNotLoggedInException
    {
        // Returns quietly when logged in. Otherwise it throws UserNotLoggedInException, so callers
        // can guard a server request with a single call.
        if (!isLoggedIn())
        {
            throwUserNotLoggedInException();
        }
    }

}
