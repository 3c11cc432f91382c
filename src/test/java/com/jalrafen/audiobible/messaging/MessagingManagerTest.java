/*
 * Exercises MessagingManager against the app started through AppStart, with a stub server
 * recording the requests it receives. Each test launches the app in setUp and stops it in
 * tearDown, then waits on the main looper until asynchronous registration or subscription has
 * happened before asserting. topic finds a topic by its full ARN in the manager's current list,
 * and query parses a recorded request's query string so single parameters can be compared.
 */
package com.jalrafen.audiobible.messaging;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.StubServerRule;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MessagingManagerTest
{
    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    /**
     * Prefix of every topic ARN here: a topic's full ARN is this plus its name, and a subscription
     * ARN is expected to be the topic ARN followed by a colon and more.
     */
    private static final String TOPIC_ARN = "arn:aws:sns:us-west-2:210987654321:";
    private MessagingManager _messaging;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        _messaging = MessagingManager.manager();
    }

    /**
     * Returns null while the list does not yet hold the topic, which the wait conditions below
     * rely on.
     */
    private MessageTopics.Topic topic(String name)
    {
        for (MessageTopics.Topic topic : _messaging.getMessageTopics())
        {
            if ((TOPIC_ARN + name).equals(topic.getTopicARN()))
            {
                return topic;
            }
        }
        return null;
    }

    /**
     * Splits on & and then on the first = only, so a value containing = stays whole and a key with
     * no = maps to an empty string; "t=abc&e=arn%3Ax" gives t to abc and e to arn:x after URL
     * decoding.
     */
    private static Map<String, String> query(Map<String, String> request)
    {
        Map<String, String> query = new HashMap<>();
        for (String pair : request.get("query").split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    @Test
    public void theStartedAppRegistersItsPushTokenAndEndpointWithTheServer()
    {
        // All three conditions are needed: the endpoint ARN must exist, a registration request
        // must have arrived, and that last request must carry the current endpoint, so a request
        // with some other endpoint value does not end the wait.
        waitFor("the registration", () -> _messaging.getSNSEndpointARN() != null
                && StubServerRule.lastRequest("/UpdateRemoteMessagingEndpoint") != null
                && query(StubServerRule.lastRequest("/UpdateRemoteMessagingEndpoint")).get("e").equals(_messaging.getSNSEndpointARN()));

        Map<String, String> registration = query(StubServerRule.lastRequest("/UpdateRemoteMessagingEndpoint"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("t"));
        // The value itself is the failure message, so a mismatch shows what was sent.
        assertTrue(registration.get("e"), registration.get("e").matches("arn:aws:sns:us-west-2:210987654321:endpoint/GCM/AudioBible/[0-9a-f-]+"));
    }

    @Test
    public void theTopicListSubscribesToTheDefaultTopicsOfTheAppLanguage()
    {
        // The checks below depend on the default locale being Spanish here; under another language
        // the expected default topic would differ.
        assertEquals("es", Locale.getDefault().toLanguageTag());
        waitFor("the default subscription", () -> topic("announcements-es") != null && topic("announcements-es").getSubscriptionARN() != null);

        assertTrue(topic("announcements-es").getSubscriptionARN().startsWith(TOPIC_ARN + "announcements-es:"));
        // Only the app language's announcements topic is expected to be joined; null marks a topic
        // never subscribed to.
        assertNull(topic("announcements-en").getSubscriptionARN());
        assertNull(topic("daily-verse-es").getSubscriptionARN());
    }

    @Test
    public void aTopicLeftStaysLeftWhenTheListComesAgain()
    {
        waitFor("the default subscription", () -> topic("announcements-es") != null && topic("announcements-es").getSubscriptionARN() != null);
        _messaging.unsubscribeFromTopic(TOPIC_ARN + "announcements-es");
        // Leaving a topic sets its subscription ARN to an empty string rather than null, which
        // keeps a topic the user left apart from one never joined.
        assertEquals("", topic("announcements-es").getSubscriptionARN());

        AtomicBoolean updated = new AtomicBoolean();
        // The receiver is registered before postInitialize so the update broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updated.set(true);
            }
        }, new IntentFilter(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UPDATED));
        // Running postInitialize again is expected to fetch the topic list again and announce it
        // with MESSAGE_TOPICS_UPDATED.
        _messaging.postInitialize();
        waitFor("the topic list again", updated::get);

        // The empty marker survives the new list, so the default subscription is not made again.
        assertEquals("", topic("announcements-es").getSubscriptionARN());
    }

    @Test
    public void aTopicSubscribedToByNameIsCreatedAndKept()
    {
        _messaging.subscribeToTopicByName("prayer-requests");

        // A separate MessageTopics loaded from storage shows the topic was saved, not only held by
        // the manager; the ARN pattern accepts any twelve-digit account field.
        MessageTopics kept = new MessageTopics();
        kept.load();
        MessageTopics.Topic topic = kept.getTopicByName("prayer-requests");
        assertTrue(topic.getTopicARN(), topic.getTopicARN().matches("arn:aws:sns:us-west-2:\\d{12}:prayer-requests"));
        assertTrue(topic.getSubscriptionARN().startsWith(topic.getTopicARN() + ":"));
    }
}
