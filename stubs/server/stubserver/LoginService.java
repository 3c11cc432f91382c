/*
 * The first LoginService built loads the accounts and the app info from data/login, and later
 * instances share those static maps. Every call then runs under the lock on _accounts, which also
 * guards the sessions, so accountForToken and the other services' lookups see one consistent
 * state. handle answers the GET calls straight from the path and query. For POST it reads the JSON
 * body, serves the calls that need no session, and checks the body's Token before it runs the
 * others.
 */
package stubserver;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the login server's account, session, organization membership, purchase record,
 * licence and feedback calls (NetworkHelper's LOGINSERVER). Accounts, the app's info and the
 * redemption codes come from data/login; sessions, created accounts and recorded purchases live
 * in memory. Error codes are positions in LoginManagerHelper.SERVICE_RESPONSE_CODES.
 */
public class LoginService implements StubService
{
    public static final String HOST = "apps.vendor.example";
    public static final String PREFIX = "/LoginService/LoginService.svc/";

    static final int MISSING_USERNAME = 2;
    static final int MISSING_EMAILADDRESS = 3;
    static final int MISSING_PASSWORD = 4;
    static final int USERNAME_EXISTS = 5;
    static final int EMAILADDRESS_EXISTS = 6;
    static final int PASSWORD_LENGTH_INVALID = 7;
    static final int EMAILADDRESS_NOTVALID = 9;
    static final int INCORRECT_PASSWORD = 11;
    static final int EMAILADDRESS_NOT_FOUND = 13;
    static final int MISSING_NEW_PASSWORD = 15;
    static final int CLIENT_NOT_LOGGED_IN = 17;
    static final int USER_ACCOUNT_NOT_VERIFIED = 21;
    static final int GENERAL_ERROR = 23;
    static final int LOGIN_LIMIT_REACHED = 27;
    static final int REDEMPTION_CODE_DOES_NOT_EXIST = 29;
    static final int REDEMPTION_CODE_ALREADY_REDEEMED = 30;
    static final int REDEMPTION_CODE_EXPIRED = 32;
    static final int INVALID_APP_ID = 36;

    private static final Set<String> POST_METHODS = Set.of("login", "logout", "updateappaccess", "createaccount",
            "forgotpassword", "resendaccountconfirmation", "rentalstarted", "registerpurchase", "updateaccountsettings",
            "changepassword", "getemailoptions", "setemailoptions", "registerorganization", "getorganization",
            "registerappitem", "registeredappitems", "redeemcode");

    /** Accounts by lower-case email address. */
    private static final Map<String, JSONObject> _accounts = new LinkedHashMap<>();
    /** Sessions by login token: {email, deviceID}. */
    private static final Map<String, JSONObject> _sessions = new LinkedHashMap<>();
    private static int _feedbackCount;
    private static JSONObject _application;

    public LoginService() throws Exception
    {
        synchronized (_accounts)
        {
            if (_application == null)
            {
                File dir = new File(StubServer.dataDir(), "login");
                JSONArray accounts = new JSONObject(StubServer.readText(new File(dir, "accounts.json"))).getJSONArray("accounts");
                for (int i = 0; i < accounts.length(); i++)
                {
                    JSONObject account = accounts.getJSONObject(i);
                    _accounts.put(account.getString("email").toLowerCase(Locale.ROOT), account);
                }
                _application = new JSONObject(StubServer.readText(new File(dir, "application.json")));
            }
        }
    }

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    /** The account of a live login token (keys as in data/login/accounts.json), or null. */
    public static JSONObject accountForToken(String token)
    {
        synchronized (_accounts)
        {
            JSONObject session = token == null ? null : _sessions.get(token);
            return session == null ? null : _accounts.get(session.optString("email"));
        }
    }

    /**
     * Whether some account holds a product of this sku whose download token, less its
     * first 3 characters, is token (the resource file service's check).
     */
    public static boolean isDownloadToken(String sku, String token)
    {
        synchronized (_accounts)
        {
            for (JSONObject account : _accounts.values())
            {
                JSONArray products = account.optJSONArray("products");
                for (int i = 0; products != null && i < products.length(); i++)
                {
                    JSONObject product = products.optJSONObject(i);
                    String downloadToken = product == null ? "" : product.optString("downloadToken");
                    if (product != null && product.optString("sku").equals(sku) && downloadToken.length() > 3
                            && downloadToken.substring(3).equals(token))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(PREFIX);
        if (rest == null)
        {
            return null;
        }
        String[] segments = rest.split("/");
        String method = segments[0].toLowerCase(Locale.ROOT);
        String arg1 = segments.length > 1 ? segments[1] : "";
        String arg2 = segments.length > 2 ? segments[2] : "";
        synchronized (_accounts)
        {
            if (request.method.equals("GET"))
            {
                switch (method)
                {
                    case "servercheck":
                        return StubResponse.envelope(new JSONObject().put("UpTime", String.valueOf(StubServer.upTime())));
                    case "verifylogin":
                        return StubResponse.envelope(new JSONObject().put("isLoggedIn", accountForToken(arg1) != null));
                    case "getapplicationinfo":
                        return applicationInfo(request.param("a"));
                    case "getdeviceproducts":
                        // Signed-out devices are never granted anything (see registerPurchase).
                        return StubResponse.envelope(new JSONObject().put("deviceProducts", new JSONArray()));
                    case "checkitemowned":
                        return checkItemOwned(arg1, request.param("sku"));
                    case "checkforavailablelicense":
                        return StubResponse.envelope(new JSONObject().put("licenseAvailable", false)
                                .put("refreshUserProducts", false).put("refreshDeviceProducts", false));
                    default:
                        return null;
                }
            }
            if (method.equals("putappfeedback"))
            {
                return feedback(request);
            }
            if (!POST_METHODS.contains(method))
            {
                return null;
            }
            JSONObject params = request.json();
            switch (method)
            {
                case "login":
                    return login(params);
                case "logout":
                    _sessions.remove(params.optString("Token"));
                    return StubResponse.envelope(new JSONObject());
                case "updateappaccess":
                    return StubResponse.envelope(new JSONObject());
                case "createaccount":
                    return createAccount(params);
                case "forgotpassword":
                    return mailTo(params.optString("EmailAddress"), "Instructions to reset your password were sent to %s.");
                case "resendaccountconfirmation":
                    return mailTo(params.optString("EmailAddress"), "A new confirmation email was sent to %s.");
                case "rentalstarted":
                    return rentalStarted(arg2, request.param("sku"));
                case "registerpurchase":
                    return registerPurchase(null, params);
                default:
                    break;
            }
            JSONObject account = accountForToken(params.optString("Token"));
            if (account == null)
            {
                return StubResponse.envelopeError(CLIENT_NOT_LOGGED_IN, "Client not logged in");
            }
            switch (method)
            {
                case "updateaccountsettings":
                    return updateAccount(account, params);
                case "changepassword":
                    return changePassword(account, params);
                case "getemailoptions":
                    return StubResponse.envelope(new JSONObject().put("emailOptions", emailOptions(account, params.optString("AppID"))));
                case "setemailoptions":
                    account.put("emailOptions", params.optJSONArray("EmailOptions") == null ? new JSONArray() : params.getJSONArray("EmailOptions"));
                    return StubResponse.envelope(new JSONObject());
                case "registerorganization":
                    return registerOrganization(account, params.optString("OrganizationID"));
                case "getorganization":
                    return StubResponse.envelope(organizationFields(new JSONObject(), account.optString("organizationID")));
                case "registerappitem":
                    return registerPurchase(account, params);
                case "registeredappitems":
                    return StubResponse.envelope(new JSONObject().put("productItems", products(account)));
                case "redeemcode":
                    return redeemCode(account, params.optString("Receipt"));
                default:
                    return null;
            }
        }
    }

    private StubResponse login(JSONObject params) throws Exception
    {
        String email = params.optString("EmailAddress");
        String password = params.optString("Password");
        if (email.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_EMAILADDRESS, "Missing email address");
        }
        if (password.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_PASSWORD, "Missing password");
        }
        JSONObject account = _accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null)
        {
            return StubResponse.envelopeError(EMAILADDRESS_NOT_FOUND, "Email address not found");
        }
        if (!account.optString("password").equals(password))
        {
            return StubResponse.envelopeError(INCORRECT_PASSWORD, "Incorrect password");
        }
        if (!account.optBoolean("verified", true))
        {
            return StubResponse.envelopeError(USER_ACCOUNT_NOT_VERIFIED, "Account not verified");
        }
        String deviceID = params.optString("DeviceID");
        int otherDevices = 0;
        for (Iterator<JSONObject> it = _sessions.values().iterator(); it.hasNext(); )
        {
            JSONObject session = it.next();
            if (session.optString("email").equalsIgnoreCase(email))
            {
                if (session.optString("deviceID").equals(deviceID) || params.optBoolean("forceLogout", false))
                {
                    it.remove();
                }
                else
                {
                    otherDevices++;
                }
            }
        }
        int maxDevices = account.optInt("maxDevices", 0);
        if (maxDevices > 0 && otherDevices >= maxDevices)
        {
            return StubResponse.envelopeError(LOGIN_LIMIT_REACHED, "Login limit reached");
        }
        String token = UUID.randomUUID().toString();
        _sessions.put(token, new JSONObject().put("email", account.getString("email").toLowerCase(Locale.ROOT)).put("deviceID", deviceID));
        JSONObject response = new JSONObject()
                .put("loginToken", token)
                .put("clientID", account.getString("clientID"))
                .put("appContext", account.optString("appContext"))
                .put("firstName", account.optString("firstName"))
                .put("lastName", account.optString("lastName"))
                .put("userName", account.optString("userName"))
                .put("emailOptions", emailOptions(account, params.optString("AppID")));
        return StubResponse.envelope(organizationFields(response, account.optString("organizationID")));
    }

    private StubResponse createAccount(JSONObject params) throws Exception
    {
        String email = params.optString("EmailAddress").trim();
        String password = params.optString("Password");
        String userName = params.optString("UserName").trim();
        if (email.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_EMAILADDRESS, "Missing email address");
        }
        if (!email.contains("@"))
        {
            return StubResponse.envelopeError(EMAILADDRESS_NOTVALID, "Email address not valid");
        }
        if (userName.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_USERNAME, "Missing user name");
        }
        if (password.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_PASSWORD, "Missing password");
        }
        if (password.length() < 6 || password.length() > 50)
        {
            return StubResponse.envelopeError(PASSWORD_LENGTH_INVALID, "Password length invalid");
        }
        if (_accounts.containsKey(email.toLowerCase(Locale.ROOT)))
        {
            return StubResponse.envelopeError(EMAILADDRESS_EXISTS, "Email address exists");
        }
        if (findByUserName(userName) != null)
        {
            return StubResponse.envelopeError(USERNAME_EXISTS, "User name exists");
        }
        String orgID = params.optString("OrganizationID");
        JSONObject account = new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("userName", userName)
                .put("firstName", params.optString("FirstName"))
                .put("lastName", params.optString("LastName"))
                .put("clientID", String.valueOf(1000 + _accounts.size() + 1))
                .put("verified", true)
                .put("organizationID", OrgService.find(orgID) != null ? orgID : "")
                .put("products", new JSONArray());
        _accounts.put(email.toLowerCase(Locale.ROOT), account);
        return StubResponse.envelope(organizationFields(new JSONObject().put("clientID", account.getString("clientID")), account.optString("organizationID")));
    }

    private StubResponse updateAccount(JSONObject account, JSONObject params) throws Exception
    {
        String email = params.optString("EmailAddress").trim();
        String userName = params.optString("UserName").trim();
        if (email.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_EMAILADDRESS, "Missing email address");
        }
        if (!email.contains("@"))
        {
            return StubResponse.envelopeError(EMAILADDRESS_NOTVALID, "Email address not valid");
        }
        if (userName.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_USERNAME, "Missing user name");
        }
        JSONObject sameEmail = _accounts.get(email.toLowerCase(Locale.ROOT));
        if (sameEmail != null && sameEmail != account)
        {
            return StubResponse.envelopeError(EMAILADDRESS_EXISTS, "Email address exists");
        }
        JSONObject sameName = findByUserName(userName);
        if (sameName != null && sameName != account)
        {
            return StubResponse.envelopeError(USERNAME_EXISTS, "User name exists");
        }
        String oldKey = account.getString("email").toLowerCase(Locale.ROOT);
        account.put("email", email).put("userName", userName)
                .put("firstName", params.optString("FirstName")).put("lastName", params.optString("LastName"));
        _accounts.remove(oldKey);
        _accounts.put(email.toLowerCase(Locale.ROOT), account);
        for (JSONObject session : _sessions.values())
        {
            if (session.optString("email").equals(oldKey))
            {
                session.put("email", email.toLowerCase(Locale.ROOT));
            }
        }
        return StubResponse.envelope(new JSONObject());
    }

    private StubResponse changePassword(JSONObject account, JSONObject params) throws Exception
    {
        String newPassword = params.optString("NewPassword");
        if (!account.optString("password").equals(params.optString("Password")))
        {
            return StubResponse.envelopeError(INCORRECT_PASSWORD, "Incorrect password");
        }
        if (newPassword.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_NEW_PASSWORD, "Missing new password");
        }
        if (newPassword.length() < 6 || newPassword.length() > 50)
        {
            return StubResponse.envelopeError(PASSWORD_LENGTH_INVALID, "Password length invalid");
        }
        account.put("password", newPassword);
        return StubResponse.envelope(new JSONObject().put("Status", "Your password was changed."));
    }

    private StubResponse mailTo(String email, String status) throws Exception
    {
        if (email.isEmpty())
        {
            return StubResponse.envelopeError(MISSING_EMAILADDRESS, "Missing email address");
        }
        JSONObject account = _accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null)
        {
            return StubResponse.envelopeError(EMAILADDRESS_NOT_FOUND, "Email address not found");
        }
        return StubResponse.envelope(new JSONObject().put("Status", String.format(status, account.getString("email"))));
    }

    private StubResponse applicationInfo(String appID) throws Exception
    {
        JSONObject info = _application.getJSONObject("apps").optJSONObject(appID);
        if (info == null)
        {
            return StubResponse.envelopeError(INVALID_APP_ID, "Invalid app id");
        }
        JSONObject appInfo = new JSONObject(info.toString()).put("appID", appID);
        return StubResponse.envelope(new JSONObject().put("appInfo", appInfo));
    }

    /** The app's email options, each enabled as the account chose or by its default. */
    private JSONArray emailOptions(JSONObject account, String appID) throws Exception
    {
        JSONArray chosen = account.optJSONArray("emailOptions");
        JSONArray result = new JSONArray();
        JSONObject app = _application.getJSONObject("apps").optJSONObject(appID);
        JSONArray options = app == null ? null : app.optJSONArray("emailOptions");
        for (int i = 0; options != null && i < options.length(); i++)
        {
            JSONObject option = new JSONObject(options.getJSONObject(i).toString());
            boolean enabled = option.optBoolean("defaultSetting", false);
            for (int j = 0; chosen != null && j < chosen.length(); j++)
            {
                if (chosen.getJSONObject(j).optString("id").equals(option.optString("id")))
                {
                    enabled = chosen.getJSONObject(j).optBoolean("enabled", enabled);
                }
            }
            result.put(option.put("enabled", enabled));
        }
        return result;
    }

    private StubResponse registerOrganization(JSONObject account, String orgID) throws Exception
    {
        JSONObject org = OrgService.find(orgID);
        if (org == null || orgID.equalsIgnoreCase("default"))
        {
            account.put("organizationID", "");
        }
        else
        {
            account.put("organizationID", org.getString("id"));
        }
        return StubResponse.envelope(organizationFields(new JSONObject(), account.optString("organizationID")));
    }

    /** Adds the Organization* fields of the account's organization; none for no organization. */
    static JSONObject organizationFields(JSONObject response, String orgID) throws Exception
    {
        JSONObject org = OrgService.find(orgID);
        if (org == null || orgID.isEmpty())
        {
            return response;
        }
        return response.put("OrganizationID", org.getString("id"))
                .put("OrganizationTimestamp", org.optString("timestamp"))
                .put("OrganizationName", org.optString("name"))
                .put("OrganizationDescription", org.optString("description"))
                .put("OrganizationSmallImageUrl", org.optString("smallImageUrl"))
                .put("OrganizationDefaultBook", org.optString("defaultBook"))
                .put("privacyUrl", org.optString("privacyUrl"))
                .put("OrganizationAssets", OrgService.assets(org).toString());
    }

    /**
     * Takes the store purchase (StubServer.requests() logs it). The stores can't confirm a receipt
     * here, so it grants nothing: the reply lists only the products that the server itself issued
     * (from the data or a redeemed code), none for a signed-out device.
     */
    private StubResponse registerPurchase(JSONObject account, JSONObject params) throws Exception
    {
        String sku = params.optString("Sku");
        if (sku.isEmpty())
        {
            return StubResponse.envelopeError(GENERAL_ERROR, "Missing sku");
        }
        JSONArray products = account != null ? products(account) : new JSONArray();
        return StubResponse.envelope(new JSONObject().put("productItems", products));
    }

    private JSONArray products(JSONObject account) throws Exception
    {
        if (account.optJSONArray("products") == null)
        {
            account.put("products", new JSONArray());
        }
        return account.getJSONArray("products");
    }

    private StubResponse checkItemOwned(String token, String sku) throws Exception
    {
        JSONObject account = accountForToken(token);
        if (account == null)
        {
            return StubResponse.envelopeError(CLIENT_NOT_LOGGED_IN, "Client not logged in");
        }
        JSONArray products = products(account);
        for (int i = 0; i < products.length(); i++)
        {
            if (products.getJSONObject(i).optString("sku").equals(sku))
            {
                return StubResponse.envelope(new JSONObject().put("productOwned", true).put("product", products.getJSONObject(i)));
            }
        }
        return StubResponse.envelope(new JSONObject().put("productOwned", false));
    }

    private StubResponse rentalStarted(String token, String sku) throws Exception
    {
        JSONObject account = accountForToken(token);
        if (account == null)
        {
            return StubResponse.envelopeError(CLIENT_NOT_LOGGED_IN, "Client not logged in");
        }
        JSONArray products = products(account);
        for (int i = 0; i < products.length(); i++)
        {
            JSONObject product = products.getJSONObject(i);
            if (product.optString("sku").equals(sku) && product.optBoolean("rented"))
            {
                if (product.optLong("rentalStartedMS") == 0)
                {
                    product.put("rentalStartedMS", System.currentTimeMillis());
                }
                return StubResponse.envelope(new JSONObject().put("rentalStartedMS", product.getLong("rentalStartedMS")));
            }
        }
        return StubResponse.envelopeError(GENERAL_ERROR, "No rental of " + sku);
    }

    private StubResponse redeemCode(JSONObject account, String code) throws Exception
    {
        JSONObject codeInfo = _application.getJSONObject("redeemCodes").optJSONObject(code.trim().toUpperCase(Locale.ROOT));
        if (codeInfo == null)
        {
            return StubResponse.envelopeError(REDEMPTION_CODE_DOES_NOT_EXIST, "Code does not exist");
        }
        if (codeInfo.optBoolean("expired", false))
        {
            return StubResponse.envelopeError(REDEMPTION_CODE_EXPIRED, "Code expired");
        }
        JSONArray redeemed = account.optJSONArray("redeemedCodes");
        if (redeemed == null)
        {
            redeemed = new JSONArray();
            account.put("redeemedCodes", redeemed);
        }
        for (int i = 0; i < redeemed.length(); i++)
        {
            if (redeemed.getString(i).equalsIgnoreCase(code.trim()))
            {
                return StubResponse.envelopeError(REDEMPTION_CODE_ALREADY_REDEEMED, "Code already redeemed");
            }
        }
        redeemed.put(code.trim().toUpperCase(Locale.ROOT));
        JSONArray productItems = new JSONArray();
        JSONArray skus = codeInfo.optJSONArray("skus");
        for (int i = 0; skus != null && i < skus.length(); i++)
        {
            JSONObject product = new JSONObject().put("sku", skus.getString(i)).put("downloadToken", UUID.randomUUID().toString()).put("receipt", code);
            products(account).put(product);
            productItems.put(product);
        }
        JSONObject response = new JSONObject().put("codeType", codeInfo.optString("codeType")).put("productItems", productItems);
        String orgID = codeInfo.optString("organizationID");
        if (!orgID.isEmpty() && OrgService.find(orgID) != null)
        {
            account.put("organizationID", orgID);
            organizationFields(response, orgID);
        }
        return StubResponse.envelope(response);
    }

    private StubResponse feedback(StubRequest request) throws Exception
    {
        Map<String, StubRequest.Part> parts = request.parts();
        StubRequest.Part feedbackPart = parts.get("Feedback");
        StubRequest.Part clientPart = parts.get("ClientInfo");
        if (feedbackPart == null || clientPart == null)
        {
            return StubResponse.envelopeError(0, "Missing client info");
        }
        JSONObject clientInfo = new JSONObject(StubRequest.decode(clientPart.text()));
        JSONObject feedback = new JSONObject(feedbackPart.text());
        if (feedback.optString("Message").trim().isEmpty())
        {
            return StubResponse.envelopeError(GENERAL_ERROR, "Missing message");
        }
        StubRequest.Part file = parts.get("file");
        feedback.put("AppID", clientInfo.optString("AppID"));
        if (file != null)
        {
            feedback.put("attachment", file.filename).put("attachmentBytes", file.data.length);
        }
        _feedbackCount++;
        String status = String.format(Locale.US, "Thank you. Feedback #%d was received%s.", _feedbackCount,
                file != null ? String.format(Locale.US, " with %s (%d bytes)", file.filename, file.data.length) : "");
        return StubResponse.envelope(new JSONObject().put("feedbackStatus", status));
    }

    private JSONObject findByUserName(String userName)
    {
        for (JSONObject account : _accounts.values())
        {
            if (account.optString("userName").equalsIgnoreCase(userName))
            {
                return account;
            }
        }
        return null;
    }
}
