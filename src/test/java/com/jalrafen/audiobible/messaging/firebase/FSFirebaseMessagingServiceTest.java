/*
 * Tests the app's Firebase messaging service by starting it in Robolectric with intents carrying a
 * push message or a new token. The push test follows the message from the notification it posts,
 * through the tap intent, to the activity the app opens and the analytics event it logs; the token
 * test checks that another registration request reaches the stub server. The app is launched
 * before and stopped after each test.
 */
package com.jalrafen.audiobible.messaging.firebase;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.activity.DailyReadingsActivity;
import com.jalrafen.audiobible.activity.InitActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FSFirebaseMessagingServiceTest
{
    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
    }

    private static void deliver(Intent push)
    {
        // Builds, creates and starts the service with the intent as its start command, passing
        // flags 0 and start id 1.
        Robolectric.buildService(FSFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void aPushShowsANotificationThatOpensTheAppOnItsMenuAction() throws Exception
    {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/announcements-en")
                .putExtra("title", "Today's reading")
                .putExtra("body", "Read today's passage")
                .putExtra("type", "menuaction")
                .putExtra("action", "daily-readings"));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears asynchronously, so the test waits until one exists under id
        // 1492 before reading it.
        waitFor("the notification", () -> shadowOf(notifications).getNotification(1492) != null);
        Notification notification = shadowOf(notifications).getNotification(1492);
        assertEquals("Today's reading", shadowOf(notification).getContentTitle().toString());
        assertEquals("Read today's passage", shadowOf(notification).getContentText().toString());

        // The saved intent is what a tap would send; it targets InitActivity, so the tap passes
        // through the app's start screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InitActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent lets InitActivity act on the menuaction payload, and its
        // next started activity shows where it routed.
        Activity app = AppStart.launch(tap);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyReadingsActivity.class.getName(), opened.getComponent().getClassName());
        // ShadowLog captures the analytics log lines; an open event labelled with the notification
        // title is expected.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("event remote_notification {action=open") && log.msg.contains("label=Today's reading")));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer()
    {
        // Waits for the registration made at app start and records the count, so the later wait
        // proves a further request rather than that first one.
        waitFor("the first registration", () -> StubServerRule.requestCount("/UpdateRemoteMessagingEndpoint") > 0);
        int before = StubServerRule.requestCount("/UpdateRemoteMessagingEndpoint");

        // Delivering the current token again is still expected to cause a fresh registration.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", FirebaseInstanceId.getInstance().getToken()));

        waitFor("the registration of the new token", () -> StubServerRule.requestCount("/UpdateRemoteMessagingEndpoint") > before);
    }
}
