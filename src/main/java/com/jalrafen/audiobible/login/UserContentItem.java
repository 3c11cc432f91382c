package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One synced piece of user content (bookmark, highlight, note, playlist, setting) as the login
 * server stores it. Its JSON keys are the field names; localFilename stays on the device.
 */
public class UserContentItem
{
    public String itemID = "";
    public String itemType = "";
    public String name = "";
    public boolean isDeleted;
    public String data = "";
    public boolean isFile;
    public String localFilename;
    public List<String> tags = new ArrayList<>();
    public String timestamp = "";
    public String url = "";

    public JSONObject getAsJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("itemID", itemID == null ? "" : itemID);
            json.put("itemType", itemType);
            json.put("name", name);
            json.put("isDeleted", isDeleted);
            json.put("data", data == null ? "" : data);
            json.put("isFile", isFile);
            json.put("tags", new JSONArray(tags == null ? new ArrayList<String>() : tags));
            json.put("timestamp", timestamp == null ? "" : timestamp);
        }
        catch (JSONException e)
        {
            // put only throws for non-finite numbers, and there are none here
        }
        return json;
    }

    /**
     * Missing keys give empty strings, false and an empty tag list.
     */
    public static UserContentItem getUserContentItemFromJSONObject(JSONObject json) throws JSONException
    {
        if (json == null)
        {
            throw new JSONException("Missing user content item");
        }
        UserContentItem item = new UserContentItem();
        item.itemID = json.optString("itemID");
        item.itemType = json.optString("itemType");
        item.name = json.optString("name");
        item.isDeleted = json.optBoolean("isDeleted", false);
        item.data = json.optString("data");
        item.isFile = json.optBoolean("isFile", false);
        JSONArray jsonTags = json.optJSONArray("tags");
        if (jsonTags != null)
        {
            for (int i = 0; i < jsonTags.length(); ++i)
            {
                item.tags.add(jsonTags.optString(i));
            }
        }
        item.timestamp = json.optString("timestamp");
        item.url = json.optString("url");
        return item;
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<UserContentItem> JSONArrayToUserContentList(JSONArray jsonArray)
    {
        List<UserContentItem> items = new ArrayList<>();
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json != null)
                {
                    try
                    {
                        items.add(getUserContentItemFromJSONObject(json));
                    }
                    catch (JSONException e)
                    {
                        // skipped
                    }
                }
            }
        }
        return items;
    }
}
