package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One email subscription choice (newsletter, product news...) and whether the user has it on.
 * Its JSON keys are the field names, as LoginManager.setEmailOptions writes them.
 */
public class EmailOption
{
    public String id;
    public String option;
    public String description;
    public boolean enabled;
    public String type;
    public boolean defaultSetting;

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<EmailOption> getEmailOptionsFromJSONArray(JSONArray jsonArray)
    {
        List<EmailOption> emailOptions = new ArrayList<>();
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json != null)
                {
                    EmailOption emailOption = new EmailOption();
                    emailOption.id = json.optString("id");
                    emailOption.option = json.optString("option");
                    emailOption.description = json.optString("description");
                    emailOption.type = json.optString("type");
                    emailOption.defaultSetting = json.optBoolean("defaultSetting", false);
                    emailOption.enabled = json.optBoolean("enabled", emailOption.defaultSetting);
                    emailOptions.add(emailOption);
                }
            }
        }
        return emailOptions;
    }
}
