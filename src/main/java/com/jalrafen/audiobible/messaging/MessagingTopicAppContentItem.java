package com.jalrafen.audiobible.messaging;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * The push topic list on the app-content server (type "application/fs.messaging.topic"): its file
 * is the MessageTopics JSON.
 */
public class MessagingTopicAppContentItem extends AppContentItem
{
    public static final String TYPE = "application/fs.messaging.topic";

    public MessagingTopicAppContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        super(json);
    }

    @Override
    public String getType()
    {
        return TYPE;
    }
}
