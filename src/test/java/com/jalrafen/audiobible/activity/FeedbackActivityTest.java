/*
 * Checks that the feedback screen sends the subject, the message and a zip of the log folder, and
 * that it refuses an empty message. setUp launches the app and opens the screen, and tearDown
 * closes it. The first test writes a log file, fills in the form, and then inspects the multipart
 * request StubServerRule recorded: "part:" keys hold form parts, and "file:" keys hold the names
 * of uploaded files.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.login.LoginTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StubServerRule;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest
{
    private FeedbackActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        _activity = AppStart.open(FeedbackActivity.class, null).get();
    }

    @After
    public void tearDown()
    {
        AppStart.close();
    }

    @Test
    public void sendsTheMessageWithTheLogsAttached() throws Exception
    {
        // Creates the log folder and one small log file so there is something to attach.
        File logs = new File(_activity.getFilesDir(), "app_logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "audiobible.2024-05-01__09-00-00-000.log").toPath(), "INFO started\n");

        ((EditText) _activity.findViewById(R.id.feedback_subject)).setText("Audio");
        ((EditText) _activity.findViewById(R.id.feedback_message)).setText("Psalm 23 stops halfway.");
        ((CheckBox) _activity.findViewById(R.id.feedback_attach_logs)).setChecked(true);
        _activity.findViewById(R.id.feedback_send_button).performClick();

        AlertDialog message = awaitMessage(null);
        assertEquals(_activity.getString(R.string.feedback_sent_title), shadowOf(message).getTitle().toString());
        // The message carries the server's feedback number and the zip's size in bytes, so it is
        // matched by pattern rather than as a literal.
        assertTrue(shadowOf(message).getMessage().toString().matches("Thank you\\. Feedback #\\d+ was received with feedback-logs\\.zip \\(\\d+ bytes\\)\\."));

        Map<String, String> sent = StubServerRule.lastRequest("/PutAppFeedback");
        JSONObject feedback = new JSONObject(sent.get("part:Feedback"));
        assertEquals("Audio", feedback.getString("Subject"));
        assertEquals("Psalm 23 stops halfway.", feedback.getString("Message"));
        assertEquals("feedback-logs.zip", sent.get("file:file"));
        // ClientInfo arrives URL-encoded, unlike the Feedback part, so it is decoded before it is
        // parsed.
        JSONObject clientInfo = new JSONObject(URLDecoder.decode(sent.get("part:ClientInfo"), StandardCharsets.UTF_8));
        assertTrue(clientInfo.has("userSettings"));
        // The temporary zip in the cache folder must be gone once the send completes.
        assertFalse(new File(_activity.getCacheDir(), "feedback-logs.zip").exists());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception
    {
        // An unchanged request count proves that validation stopped the send before any request.
        int before = StubServerRule.requestCount("/PutAppFeedback");
        _activity.findViewById(R.id.feedback_send_button).performClick();

        assertEquals(_activity.getString(R.string.error_field_required),
                ((EditText) _activity.findViewById(R.id.feedback_message)).getError().toString());
        assertEquals(before, StubServerRule.requestCount("/PutAppFeedback"));
    }
}
