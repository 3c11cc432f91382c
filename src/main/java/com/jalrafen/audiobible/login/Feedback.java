package com.jalrafen.audiobible.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the feedback screen, with a snapshot of the user's settings and an optional
 * attachment (a temporary file that NetworkHelper deletes once it is sent).
 */
public class Feedback
{
    private final String _emailAddress;
    private final String _subject;
    private final String _message;
    private final JSONObject _userSettings;
    private final String _file;

    public Feedback(String emailAddress, String subject, String message, JSONObject userSettings, String file)
    {
        _emailAddress = emailAddress;
        _subject = subject;
        _message = message;
        _userSettings = userSettings;
        _file = file;
    }

    public JSONObject getUserSettings()
    {
        return _userSettings;
    }

    public JSONObject getAsJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("EmailAddress", _emailAddress);
            json.put("Subject", _subject);
            json.put("Message", _message);
        }
        catch (JSONException e)
        {
            // put only throws for non-finite numbers, and there are none here
        }
        return json;
    }

    public boolean hasFile()
    {
        return _file != null && !_file.isEmpty();
    }

    public String getFile()
    {
        return _file;
    }
}
