/*
 * Holds the signed-in user's profile and login token, loaded from and saved to a private
 * SharedPreferences file. load() fills a new instance from the stored keys, setters change it in
 * memory, and save() writes it back asynchronously. logout() blanks the name, app data, client ID
 * and token but keeps the email address and login type, which checkIsFirstLogin and
 * markNotFirstLogin use to key a per-email first-login flag in the same file.
 */
package com.jalrafen.audiobible.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;

import java.util.List;
import java.util.Locale;

public class UserSession
{

    /**
     * Its name is stored as a string under the LoginType key and turned back into a value with
     * valueOf.
     */
    public enum LOGIN_TYPE
    {
        APP,
        FACEBOOK,
        TWITTER
    }


    /**
     * Name of the SharedPreferences file that load, save and the first-login flag all read and
     * write.
     */
    private static final String LOGIN_SETTINGS_FILE = "fslm";
    private static final String kLoginEmailKey = "kLoginEmailKey";
    private static final String kLoginTokenKey = "kLoginTokenKey";
    private static final String kClientIDKey = "kClientIDKey";
    private static final String kLoginUserNameKey = "kLoginUserNameKey";
    private static final String kLoginFirstNameKey = "kLoginFirstNameKey";
    private static final String kLoginLastNameKey = "kLoginLastNameKey";
    private static final String kLoginAppDataKey = "kLoginAppDataKey";
    private static final String kLoginType = "LoginType";


    String _userName;
    String _firstName;
    String _lastName;
    String _emailAddress;
    String _loginToken;
    String _clientID;
    String _appData;
    /**
     * Only set through setEmailOptions; save and load do not store it, so a loaded session has it
     * null.
     */
    List<EmailOption> _emailOptions;
    LOGIN_TYPE _loginType;


    /**
     * Instances are created through load().
     */
    private UserSession()
    {
    }


    /**
     * Load data from the shared preferences file
     * @return new session object containing data from shared prefs.
     */
    public static UserSession load()
    {
        UserSession session = new UserSession();

        // Missing keys read as empty strings, so every string field of a loaded session is
        // non-null.
        SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(LOGIN_SETTINGS_FILE, Context.MODE_PRIVATE);

        session.setEmailAddress(prefs.getString(kLoginEmailKey, ""));
        session.setLoginToken(prefs.getString(kLoginTokenKey, ""));
        session.setClientID(prefs.getString(kClientIDKey, ""));
        session.setUserName(prefs.getString(kLoginUserNameKey, ""));
        session.setFirstName(prefs.getString(kLoginFirstNameKey, ""));
        session.setLastName(prefs.getString(kLoginLastNameKey, ""));
        session.setAppData(prefs.getString(kLoginAppDataKey, ""));
        // Defaults to APP when nothing is stored; a stored name that matches no constant makes
        // valueOf throw.
        session.setLoginType(LOGIN_TYPE.valueOf(prefs.getString(kLoginType, LOGIN_TYPE.APP.toString())));

        return session;
    }

    /**
     * Write out the current user session data to the stored preferences file.
     */
    public void save()
    {
        SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(LOGIN_SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // write out the objects
        editor.putString(kLoginEmailKey, getEmailAddress());
        // save needs a non-null login type, because toString is called on it; load always sets
        // one.
        editor.putString(kLoginTokenKey, getLoginToken());
        editor.putString(kClientIDKey, getClientID());
        editor.putString(kLoginUserNameKey, getUserName());
        editor.putString(kLoginFirstNameKey, getFirstName());
        editor.putString(kLoginLastNameKey, getLastName());
        editor.putString(kLoginAppDataKey, getAppData());
        editor.putString(kLoginType, getLoginType().toString());

        // apply writes in the background, so a load right after save in the same process still
        // reads the updated values from memory.
        editor.apply();
    }

    /**
     * Clear current session.
     */
    public void logout()
    {
        // The email address and login type are kept on purpose of the code shown: the first-login
        // flag keys off the email.
        setUserName("");
        setFirstName("");
        setLastName("");
        setAppData("");

        setClientID("");
        // An empty token makes isLoggedIn return false from here on.
        setLoginToken("");

        save();
    }


    //
    // ----------------------------------------- Accessor Functions -------------------------------//
    //


    public  String getUserName()
    {
        return _userName;
    }

    public  void setUserName(String userName)
    {
        _userName = userName;
    }

    public  String getFirstName()
    {
        return _firstName;
    }

    public  void setFirstName(String firstName)
    {
        _firstName = firstName;
    }

    public  String getLastName()
    {
        return _lastName;
    }

    public  void setLastName(String lastName)
    {
        _lastName = lastName;
    }

    public  String getEmailAddress()
    {
        return _emailAddress;
    }

    public  void setEmailAddress(String emailAddress)
    {
        _emailAddress = emailAddress;
    }

    public  String getLoginToken()
    {
        return _loginToken;
    }

    public  void setLoginToken(String loginToken)
    {
        _loginToken = loginToken;
    }

    public  String getClientID()
    {
        return _clientID;
    }

    public  void setClientID(String clientID)
    {
        _clientID = clientID;
    }

    public  String getAppData()
    {
        return _appData;
    }

    public  void setAppData(String appData)
    {
        _appData = appData;
    }

    public  LOGIN_TYPE getLoginType()
    {
        return _loginType;
    }

    public  void setLoginType(LOGIN_TYPE loginType)
    {
        _loginType = loginType;
    }

    public  void setEmailOptions(List<EmailOption> userEmailOptions)
    {
        _emailOptions = userEmailOptions;
    }

    public  List<EmailOption> getEmailOptions()
    {
        return _emailOptions;
    }


    //
    // ----------------------------------------- Other Public Methods -------------------------------//
    //


    /**
     * Return true if a user is logged in.
     */
    public boolean isLoggedIn()
    {
        String token = getLoginToken();
        return (token != null) && (!token.isEmpty());
    }


    public boolean checkIsFirstLogin()
    {
        SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(LOGIN_SETTINGS_FILE, Context.MODE_PRIVATE);
        // The email is lowercased, so "ABC" and "abc" share the key "FirstLogin:abc"; a null email
        // would throw here.
        String key = String.format("FirstLogin:%s", getEmailAddress().toLowerCase(Locale.getDefault()));
        // An email with no flag stored yet counts as a first login.
        return prefs.getBoolean(key, true);  // true = it is a first login
    }

    /**
     * Mark the user as being a 2nd (or more) time login.
     */
    public void markNotFirstLogin()
    {
        SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(LOGIN_SETTINGS_FILE, Context.MODE_PRIVATE);
        String key = String.format("FirstLogin:%s", getEmailAddress().toLowerCase(Locale.getDefault()));
        // Stores false under the same key checkIsFirstLogin reads, so later checks for this email
        // return false.
        prefs.edit().putBoolean(key, false).apply();
    }

}
