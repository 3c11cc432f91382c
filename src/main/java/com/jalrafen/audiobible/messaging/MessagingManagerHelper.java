/*
 * Base class for the messaging manager that owns the SNS SharedPreferences file, the MessageTopics
 * model loaded from disk at construction, and the refresh of that model from server content.
 * checkForNewTopics asks LoginManager for the "application/fs.messaging.topic" content list. For
 * each item that is forced or has a new version, getNewTopics downloads it, test-loads it, copies
 * it over the topics file, swaps the in-memory model and notifies listeners. The static block maps
 * that content type to MessagingTopicAppContentItem in the content factory.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MessagingManagerHelper extends ManagerHelper<MessagingManagerNotifier>
{
    protected static final String SNS_DEVICE_TOKEN_KEY = "sns_device_token_key";
    protected static final String SNS_ENDPOINT_ARN_KEY = "sns_endpoint_arn_key";
    /**
     * Static, yet assigned in the constructor, so every constructed instance points it at the same
     * "sns_settings" preferences file again.
     */
    private static SharedPreferences _SNSSettings;

    public static abstract class MessagingManagerEventSync extends EventSync
    {
        public static final String MESSAGE_TOPICS_UPDATED = "messagingTopicsUpdated";
        public static final String MESSAGE_TOPICS_SUBSCRIBED = "messagingTopicsSubscribed";
        public static final String MESSAGE_TOPICS_UNSUBSCRIBED = "messagingTopicsUnsubsribed";

        public void onMessagingTopicsUpdated()
        {

        }

        public void onMessagingTopicsSubscribed(String topicARN)
        {

        }

        public void onMessagingTopicsUnsubscribed(String topicARN)
        {

        }
    }

    private MessageTopics _messageTopics;
    protected MessageTopics getMessageTopicsManager()
    {
        return _messageTopics;
    }

    @Override
    protected MessagingManagerNotifier createNotifier()
    {
        return new MessagingManagerNotifier();
    }

    protected MessagingManagerHelper()
    {
        _SNSSettings = BibleApplication.getContext().getSharedPreferences("sns_settings", Context.MODE_PRIVATE);
        _messageTopics = new MessageTopics();
        // The topic model is read from disk here, so subclasses can use it before any server
        // refresh.
        _messageTopics.load();
    }

    protected void putSetting(String key, String value)
    {
        // apply() writes asynchronously, but later reads through the same preferences object see
        // the new value at once.
        _SNSSettings.edit().putString(key, value).apply();
    }

    protected String getSetting(String key, String defValue)
    {
        return _SNSSettings.getString(key, defValue);
    }

    static {
        AppContentItem.AppContentFactory.registerClass(MessagingTopicAppContentItem.class, "application/fs.messaging.topic");
    }

    /**
     * While a check is in flight, every further call is ignored, forced ones included. Both
     * callbacks clear the flag in finally blocks.
     */
    boolean _bCheckingForNewContent;
    /**
     * Static, so the throttle is shared by all instances. A value of zero means no check has run
     * yet.
     */
    static long nLastCheck = 0;
    protected synchronized void checkForNewTopics(boolean bForce)
    {
        long nNow = System.currentTimeMillis();

        if(!_bCheckingForNewContent)
        {
            // unforced checks run at most once every two minutes
            if (bForce || (nLastCheck == 0 || nNow - nLastCheck >= 120000))
            {
                _bCheckingForNewContent = true;
                nLastCheck = nNow;

                getLogger().info("checking for new messaging topics");
                doWork(() -> LoginManager.manager().getAppContentList("application/fs.messaging.topic", null, new ManagerHelper.CallbackWithResult<List<MessagingTopicAppContentItem>>()
                {
                    @Override
                    public void onSuccess(List<MessagingTopicAppContentItem> object)
                    {
                        try
                        {
                            for (MessagingTopicAppContentItem appContent : object)
                            {
                                // The local version is read again for each item. A null local
                                // version, or any difference ignoring case, triggers a download,
                                // and bForce downloads every item.
                                String checkVersion = getMessageTopicsManager().getVersion();

                                if (bForce || (checkVersion == null || !checkVersion.equalsIgnoreCase(appContent.getVersionString())))
                                {
                                    getNewTopics(appContent);
                                }
                                else
                                {
                                    getLogger().info(String.format("Messaging topics are up to date: %s : version %s : %s", appContent.getName(), appContent.getVersionString(), appContent.getId()));
                                }
                            }
                        }
                        finally
                        {
                            _bCheckingForNewContent = false;
                        }
                    }

                    @Override
                    public void onError(int nErrorCode, String message)
                    {
                        try
                        {
                            getLogger().info("Error checking new messaging topics: " + message);
                        }
                        finally
                        {
                            _bCheckingForNewContent = false;
                        }
                    }
                }), "messaging topics check");
            }
        }
    }

    /**
     * Loads the download into a separate MessageTopics first, so a file that fails to load leaves
     * both the topics file and the current model untouched.
     */
    final void getNewTopics(MessagingTopicAppContentItem appContentItem)
    {
        LoginManager.manager().getAppContentItem(appContentItem, new ManagerHelper.CallbackWithProgressAndResult<MessagingTopicAppContentItem>()
        {
            @Override
            public void onProgress(MessagingTopicAppContentItem object, float progress)
            {
                // not using progress
            }

            @Override
            public void onStart(MessagingTopicAppContentItem object)
            {
                // not using start
            }

            @Override
            public void onSuccess(MessagingTopicAppContentItem result)
            {
                getLogger().info("Processing new message topics file.");
                File contentFile = new File(result.getLocalFile());

                if (contentFile.exists())
                {
                    try
                    {
                        MessageTopics messageTopics = new MessageTopics();
                        if (messageTopics.load(contentFile.getAbsolutePath()))
                        {
                            String topicsFile = MessageTopics.getMessageTopicsFilename();

                            try
                            {
                                // The current model is replaced only after the copy succeeds. A
                                // failed copy therefore keeps file and memory in agreement.
                                FileUtils.copy(contentFile.getAbsolutePath(), topicsFile, true);
                                _messageTopics = messageTopics;

                                getLogger().info("Message topics updated.");
                                // Listeners run only after _messageTopics points at the new model,
                                // so getMessageTopicsManager returns the updated topics to them.
                                getNotifier().notifyTopicsUpdated();
                            }
                            catch (IOException ioex)
                            {
                                getLogger().error("Failed to replace messaging topics file", ioex);
                            }
                        }
                    }
                    finally
                    {
                        // The downloaded file is deleted whether loading or copying succeeded or
                        // not.
                        contentFile.delete();
                    }
                }
            }

            @Override
            public void onError(int nErrorCode, String message)
            {
                getLogger().error("Error getting new message topics from server: " + message);
            }
        });
    }
}
