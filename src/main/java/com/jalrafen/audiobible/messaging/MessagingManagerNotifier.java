/*
 * Announces three messaging events in two ways: a local broadcast whose action is the event
 * constant, then a call to the matching MessagingManagerEventSync method on each registered event
 * sync. The broadcasts carry no extras, so broadcast receivers learn only the kind of event, while
 * the sync callbacks also get the topic ARN.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class MessagingManagerNotifier extends EventNotifier<MessagingManagerHelper.MessagingManagerEventSync>
{
    public void notifyTopicsUpdated()
    {
        Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UPDATED);
        // Sent before the event sync callbacks, so broadcast receivers hear of the event first.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(MessagingManagerHelper.MessagingManagerEventSync::onMessagingTopicsUpdated);
    }

    public void notifyTopicSubscribed(final String topicArn)
    {
        Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_SUBSCRIBED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(eventSync -> eventSync.onMessagingTopicsSubscribed(topicArn));
    }

    public void notifyTopicUnsubscribed(final String topicArn)
    {
        Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UNSUBSCRIBED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

        notifyEvent(eventSync -> eventSync.onMessagingTopicsUnsubscribed(topicArn));
    }
}
