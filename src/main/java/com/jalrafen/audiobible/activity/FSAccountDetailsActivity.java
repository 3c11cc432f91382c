/*
 * Manages the signed-in user's account through LoginManager. onCreate leaves at once when no one
 * is logged in. Otherwise it fills the profile fields from the current UserSession, wires the
 * save, change-password and sign-out buttons, and fetches the email options. Each action validates
 * locally, shows a waiting message and reports the outcome through displayMessage. Calls that
 * throw UserNotLoggedInException show a not-logged-in message instead. Email options become
 * checkboxes, and each change sends the whole option list to the server.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.EmailOption;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.login.UserSession;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

/**
 * The signed-in user's account: profile fields saved to the login server, a password change, the
 * email options, and signing out. Without a signed-in user the screen closes.
 */
public class FSAccountDetailsActivity extends BaseLoginActivity
{
    private EditText _emailView;
    private EditText _userNameView;
    private EditText _firstNameView;
    private EditText _lastNameView;
    private EditText _currentPasswordView;
    private EditText _newPasswordView;
    private LinearLayout _emailOptionsView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the return is needed to skip building the screen from
        // a session that isn't there.
        if (!loginManager().isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_account_details);
        setTitle(R.string.account_details_title);

        _emailView = findViewById(R.id.account_email);
        _userNameView = findViewById(R.id.account_user_name);
        _firstNameView = findViewById(R.id.account_first_name);
        _lastNameView = findViewById(R.id.account_last_name);
        _currentPasswordView = findViewById(R.id.account_current_password);
        _newPasswordView = findViewById(R.id.account_new_password);
        _emailOptionsView = findViewById(R.id.account_email_options);

        UserSession session = loginManager().getUserSession();
        _emailView.setText(session.getEmailAddress());
        _userNameView.setText(session.getUserName());
        _firstNameView.setText(session.getFirstName());
        _lastNameView.setText(session.getLastName());

        hookEditTextViewFocusChanged(R.id.account_email);
        hookEditTextViewFocusChanged(R.id.account_user_name);

        findViewById(R.id.account_save_button).setOnClickListener(view -> saveAccount());
        findViewById(R.id.account_change_password_button).setOnClickListener(view -> changePassword());
        findViewById(R.id.account_sign_out_button).setOnClickListener(view -> signOut());

        loadEmailOptions();
    }

    private LoginManager loginManager()
    {
        // Looked up on every use, not cached in a field.
        return Managers.get(LoginManager.class);
    }

    public void saveAccount()
    {
        String email = _emailView.getText().toString().trim();
        String userName = _userNameView.getText().toString().trim();

        // The checks stop at the first failure, so only one error shows at a time; email is
        // checked before user name. The message depends on the case: required for an empty field,
        // invalid for a bad address.
        if (TextUtils.isEmpty(email) || !isEmailValid(email)) {
            _emailView.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
            _emailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            _userNameView.setError(getString(R.string.error_field_required));
            _userNameView.requestFocus();
            return;
        }

        showWaiting(getString(R.string.updating_account_wait_msg));
        try {
            loginManager().updateAccount(email, userName, _firstNameView.getText().toString().trim(),
                    _lastNameView.getText().toString().trim(), new ManagerHelper.CallbackUI() {
                        @Override
                        public void onSuccess() {
                            displayMessage(getString(R.string.account_information_msg_title), getString(R.string.account_updated_msg), false);
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            displayMessage(getString(R.string.account_error), error, false);
                        }
                    });
        }
        catch (UserNotLoggedInException e) {
            // A lost session passes true to displayMessage, while server errors in the callback
            // pass false.
            displayMessage(getString(R.string.account_error), getString(R.string.user_not_logged_in), true);
        }
    }

    public void changePassword()
    {
        // Only the new password is checked locally; the current one is sent as typed and judged by
        // the server.
        String newPassword = _newPasswordView.getText().toString();
        if (!isPasswordValid(newPassword)) {
            _newPasswordView.setError(getString(R.string.error_invalid_password));
            _newPasswordView.requestFocus();
            return;
        }

        showWaiting(getString(R.string.changing_password_wait_msg));
        try {
            loginManager().changePassword(_currentPasswordView.getText().toString(), newPassword,
                    new ManagerHelper.CallbackUIWithResult<String>() {
                        @Override
                        public void onSuccess(String status) {
                            // Both password fields are cleared only on success, so after a failure
                            // the user can correct what was typed.
                            _currentPasswordView.setText("");
                            _newPasswordView.setText("");
                            displayMessage(getString(R.string.account_information_msg_title), status, false);
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            displayMessage(getString(R.string.account_error), error, false);
                        }
                    });
        }
        catch (UserNotLoggedInException e) {
            displayMessage(getString(R.string.account_error), getString(R.string.user_not_logged_in), true);
        }
    }

    private void loadEmailOptions()
    {
        try {
            loginManager().getUserEmailOptions(new ManagerHelper.CallbackUIWithResult<List<EmailOption>>() {
                @Override
                public void onSuccess(List<EmailOption> emailOptions) {
                    showEmailOptions(emailOptions);
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    // When the fetch fails, the options stored in the session are shown instead;
                    // these may be null, which showEmailOptions handles.
                    showEmailOptions(loginManager().getUserSession().getEmailOptions());
                }
            });
        }
        catch (UserNotLoggedInException e) {
            // Without a signed-in user the options can't be fetched, so the screen closes.
            finish();
        }
    }

    /**
     * One checkbox per option; a change is sent to the server at once.
     */
    private void showEmailOptions(final List<EmailOption> emailOptions)
    {
        // Old checkboxes are removed first, so a second call replaces the list rather than
        // appending to it.
        _emailOptionsView.removeAllViews();
        if (emailOptions == null) {
            return;
        }
        for (final EmailOption emailOption : emailOptions) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(emailOption.description);
            checkBox.setChecked(emailOption.enabled);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Updates the shared EmailOption in place and then sends the whole list, so each
                // request carries every option's current state. For example, unticking the second
                // of three options sends all three.
                emailOption.enabled = isChecked;
                try {
                    loginManager().setEmailOptions(emailOptions, new ManagerHelper.CallbackUI() {
                        // Success needs no feedback because the checkbox already shows the new
                        // state.
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            displayMessage(getString(R.string.account_error), error, false);
                        }
                    });
                }
                catch (UserNotLoggedInException e) {
                    displayMessage(getString(R.string.account_error), getString(R.string.user_not_logged_in), true);
                }
            });
            _emailOptionsView.addView(checkBox);
        }
    }

    public void signOut()
    {
        showWaiting(getString(R.string.signing_out_wait_msg));
        // On success the waiting message is stopped and the screen closes; on error displayMessage
        // gets true.
        loginManager().logout(new ManagerHelper.CallbackUI() {
            @Override
            public void onSuccess() {
                stopWaiting();
                finish();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                displayMessage(getString(R.string.account_error), error, true);
            }
        });
    }
}
