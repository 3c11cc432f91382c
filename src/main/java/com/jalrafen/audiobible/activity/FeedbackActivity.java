/*
 * Checks that a message was typed, optionally zips the app's log files, and builds a Feedback from
 * the email, subject, message, a JSON copy of the user settings and the attachment path. It then
 * sends the feedback through LoginManager, showing a waiting message until the callback reports
 * the result with displayMessage. The email field starts filled from the current user session and
 * can be edited.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.Feedback;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback to the login server, with the user's settings and, when asked, the
 * app's log files zipped as an attachment.
 */
public class FeedbackActivity extends BaseLoginActivity
{
    private EditText _emailView;
    private EditText _subjectView;
    private EditText _messageView;
    private CheckBox _attachLogsView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback_title);

        _emailView = findViewById(R.id.feedback_email);
        _subjectView = findViewById(R.id.feedback_subject);
        _messageView = findViewById(R.id.feedback_message);
        _attachLogsView = findViewById(R.id.feedback_attach_logs);

        _emailView.setText(Managers.get(LoginManager.class).getUserSession().getEmailAddress());
        hookEditTextViewFocusChanged(R.id.feedback_email);

        findViewById(R.id.feedback_send_button).setOnClickListener(view -> sendFeedback());
    }

    public void sendFeedback()
    {
        // Trimming comes first, so a message of only spaces counts as empty: the field shows an
        // error and nothing is zipped or sent.
        String message = _messageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            _messageView.setError(getString(R.string.error_field_required));
            _messageView.requestFocus();
            return;
        }

        // The attachment stays null when the box is unchecked, when there are no logs, or when
        // zipping fails; the feedback is then sent without logs.
        String attachment = null;
        if (_attachLogsView.isChecked()) {
            attachment = zipLogs();
        }

        Feedback feedback = new Feedback(_emailView.getText().toString().trim(), _subjectView.getText().toString().trim(),
                message, getUserSettings(), attachment);

        showWaiting(getString(R.string.feedback_sending_msg));
        // On success the status string returned by the server is shown as the message body; on
        // error the error text is shown instead.
        Managers.get(LoginManager.class).putUserFeedback(feedback, new ManagerHelper.CallbackUIWithResult<String>() {
            @Override
            public void onSuccess(String status) {
                displayMessage(getString(R.string.feedback_sent_title), status, true);
            }

            @Override
            public void onError(int nErrorCode, String error) {
                displayMessage(getString(R.string.account_error), error, false);
            }
        });
    }

    private JSONObject getUserSettings()
    {
        // Every value is stored as its String.valueOf form, so true becomes "true" and 42 becomes
        // "42"; the server receives only strings.
        Map<String, ?> settings = getSharedPreferences(UserSettings.USER_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE).getAll();
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            try {
                json.put(setting.getKey(), String.valueOf(setting.getValue()));
            }
            catch (JSONException e) {
                // a key that JSON can't hold is left out
            }
        }
        return json;
    }

    /**
     * The log files of app_logs zipped into the cache folder, or null when there are none.
     */
    private String zipLogs()
    {
        // Full paths of the files in the app_logs folder under the app's internal files folder.
        String[] logs = FileUtils.listWithPath(FileUtils.combine(getFilesDir().getAbsolutePath(), "app_logs"));
        if (logs.length == 0) {
            return null;
        }
        // Each send uses the same file name in the cache folder.
        String zipFile = new File(getCacheDir(), "feedback-logs.zip").getAbsolutePath();
        try {
            FileUtils.zip(logs, zipFile);
            return zipFile;
        }
        catch (IOException e) {
            // A zip failure is not reported to the user.
            return null;
        }
    }
}
