/*
 * Keeps the device's push topics in memory as Topic objects. They are built from a list file and
 * then merged with a state file that remembers subscription ARNs and topics added by name. load()
 * reads the kept list, load(path) parses one list and reapplies the state, and addTopic and
 * saveTopic write the state back. getTopics hands out a copy of the list whose Topic objects are
 * the stored ones. A caller therefore sets a subscription on a returned Topic and then calls
 * saveTopic to keep it.
 */
package com.jalrafen.audiobible.messaging;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The push topics the app knows: the list from the app-content server, a JSON file
 * {"version": "...", "topics": [{"name", "arn", "language", "subscribeByDefault"}]}, plus the
 * topics subscribed to by name. The topic list file is replaced whole when a new list arrives, so
 * what is kept per device (subscription ARNs, topics added by name) lives in a state file beside
 * it and is applied to whatever list is loaded.
 */
public class MessageTopics
{
    private static final Logger _logger = LoggerFactory.getLogger(MessageTopics.class);

    public static class Topic
    {
        private String _topicName;
        private String _topicARN;
        private String _topicLanguageCode;
        private boolean _subscribeToByDefault;
        private String _subscriptionARN;
        /**
         * True only for topics read from a list file. Topics from createTopic or from the state's
         * added array stay false, and only those false ones are written into added.
         */
        private boolean _listed;

        public void setTopicName(String topicName)
        {
            _topicName = topicName;
        }

        public String getTopicARN()
        {
            return _topicARN;
        }

        public void setTopicARN(String topicARN)
        {
            _topicARN = topicARN;
        }

        public String getTopicLanguageCode()
        {
            return _topicLanguageCode;
        }

        public boolean isSubscribeToByDefault()
        {
            return _subscribeToByDefault;
        }

        /**
         * Null when the topic was never subscribed to, "" after it was left.
         */
        public String getSubscriptionARN()
        {
            return _subscriptionARN;
        }

        public void setSubscriptionARN(String subscriptionARN)
        {
            _subscriptionARN = subscriptionARN;
        }
    }

    private final List<Topic> _topics = new ArrayList<>();
    private String _version;

    public static String getMessageTopicsFilename()
    {
        // Fixed path inside files/messaging; getFolder creates that folder if it is missing.
        return new File(getFolder(), "message_topics.json").getAbsolutePath();
    }

    private static File getFolder()
    {
        File folder = new File(BibleApplication.getContext().getFilesDir(), "messaging");
        folder.mkdirs();
        return folder;
    }

    private static File getStateFile()
    {
        return new File(getFolder(), "message_topics_state.json");
    }

    /**
     * Loads the kept topic list, if there is one, and the device's state.
     */
    public synchronized void load()
    {
        _topics.clear();
        _version = null;
        // With no kept list, or one that fails to parse, the topics stay empty but the state is
        // still applied, so topics added by name survive. After a successful parse, load(path) has
        // applied the state itself, so it runs only once.
        if (!new File(getMessageTopicsFilename()).exists() || !load(getMessageTopicsFilename()))
        {
            applyState();
        }
    }

    /**
     * Reads a topic list file. On success its topics replace the loaded ones, with the device's
     * state applied; on failure nothing changes and false is returned.
     */
    public synchronized boolean load(String path)
    {
        try
        {
            JSONObject json = new JSONObject(FileUtils.read(new File(path)));
            JSONArray topics = json.getJSONArray("topics");
            // Entries are parsed into a separate list, so a bad entry midway, such as one without
            // its required arn, throws before _topics is touched and the previous topics remain.
            List<Topic> loaded = new ArrayList<>();
            for (int i = 0; i < topics.length(); i++)
            {
                JSONObject item = topics.getJSONObject(i);
                Topic topic = new Topic();
                topic._topicName = item.optString("name", null);
                topic._topicARN = item.getString("arn");
                topic._topicLanguageCode = item.optString("language", null);
                topic._subscribeToByDefault = item.optBoolean("subscribeByDefault", false);
                topic._listed = true;
                loaded.add(topic);
            }
            _topics.clear();
            _topics.addAll(loaded);
            // Null, not empty, when the file has no version.
            _version = json.optString("version", null);
            applyState();
            return true;
        }
        catch (IOException | JSONException | NullPointerException e)
        {
            _logger.error("Unable to read messaging topics from " + path, e);
            return false;
        }
    }

    public synchronized String getVersion()
    {
        return _version;
    }

    public synchronized List<Topic> getTopics()
    {
        // A new list, so callers can't add or remove stored topics, but its elements are the
        // stored Topic objects.
        return new ArrayList<>(_topics);
    }

    public synchronized Topic getTopicByName(String name)
    {
        for (Topic topic : _topics)
        {
            if (topic._topicName != null && topic._topicName.equals(name))
            {
                return topic;
            }
        }
        return null;
    }

    public synchronized Topic getTopicByARN(String topicArn)
    {
        for (Topic topic : _topics)
        {
            if (topic._topicARN != null && topic._topicARN.equals(topicArn))
            {
                return topic;
            }
        }
        return null;
    }

    public synchronized Topic getTopicBySubscriptionARN(String subscriptionArn)
    {
        // A left topic holds an empty ARN, so it is never matched here; null input likewise
        // returns null.
        if (subscriptionArn == null || subscriptionArn.isEmpty())
        {
            return null;
        }
        for (Topic topic : _topics)
        {
            if (subscriptionArn.equals(topic._subscriptionARN))
            {
                return topic;
            }
        }
        return null;
    }

    public Topic createTopic()
    {
        return new Topic();
    }

    /**
     * Adds a topic the list doesn't name (one subscribed to by name) and keeps it.
     */
    public synchronized void addTopic(Topic topic)
    {
        // Topic doesn't override equals, so this checks for the same object; adding one object
        // twice leaves one entry.
        if (!_topics.contains(topic))
        {
            _topics.add(topic);
        }
        saveState();
    }

    /**
     * Keeps the topic's subscription.
     */
    public synchronized void saveTopic(Topic topic)
    {
        // Writes the state of every topic, not only the argument. The argument's subscription is
        // kept only if it is one of the stored objects.
        saveState();
    }

    private void applyState()
    {
        File stateFile = getStateFile();
        if (!stateFile.exists())
        {
            return;
        }
        try
        {
            JSONObject state = new JSONObject(FileUtils.read(stateFile));
            JSONArray added = state.optJSONArray("added");
            for (int i = 0; added != null && i < added.length(); i++)
            {
                JSONObject item = added.getJSONObject(i);
                // A by-name topic is added only when no listed topic has its ARN. Once a list
                // includes that ARN, the listed topic is used, and the next saveState drops the
                // ARN from added because that topic is listed.
                if (getTopicByARN(item.getString("arn")) == null)
                {
                    Topic topic = new Topic();
                    topic._topicName = item.optString("name", null);
                    topic._topicARN = item.getString("arn");
                    _topics.add(topic);
                }
            }
            JSONObject subscriptions = state.optJSONObject("subscriptions");
            for (Topic topic : _topics)
            {
                // Runs after the added topics are merged, so they get their subscription back too;
                // topics with no entry keep null.
                if (subscriptions != null && subscriptions.has(topic._topicARN))
                {
                    topic._subscriptionARN = subscriptions.getString(topic._topicARN);
                }
            }
        }
        catch (IOException | JSONException | NullPointerException e)
        {
            _logger.error("Unable to read the messaging topics state", e);
        }
    }

    private void saveState()
    {
        try
        {
            JSONObject state = new JSONObject();
            JSONObject subscriptions = new JSONObject();
            JSONArray added = new JSONArray();
            for (Topic topic : _topics)
            {
                // A topic without an ARN has no key in the state, so nothing about it is kept.
                if (topic._topicARN == null)
                {
                    continue;
                }
                // The empty ARN of a left topic is written too, so after reloading the topic still
                // reads as left rather than never subscribed.
                if (topic._subscriptionARN != null)
                {
                    subscriptions.put(topic._topicARN, topic._subscriptionARN);
                }
                if (!topic._listed)
                {
                    added.put(new JSONObject().put("name", topic._topicName).put("arn", topic._topicARN));
                }
            }
            state.put("subscriptions", subscriptions);
            state.put("added", added);
            // The whole state file is rewritten each time from the topics in memory.
            FileUtils.write(state.toString(), getStateFile().getAbsolutePath());
        }
        catch (IOException | JSONException e)
        {
            _logger.error("Unable to keep the messaging topics state", e);
        }
    }
}
