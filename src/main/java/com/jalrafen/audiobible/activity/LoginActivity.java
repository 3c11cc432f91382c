/*
 * Presents an email and password form, checks the input locally and hands it to the LoginManager;
 * on success it restores purchases through the BillingManager and closes. The email field is
 * prefilled from the current user session. A login error with code 21 offers to resend the account
 * confirmation to the same email, and code 27 offers to log in again with clearLogins set to true;
 * any other error is shown as a message. forgotPassword sends the typed email to the LoginManager
 * and shows its reply. Both attemptLogin and forgotPassword read the two EditText fields that
 * onCreate assigns.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

public class LoginActivity
    extends BaseLoginActivity
{
    /**
     * Assigned in onCreate only when the activity is not finishing; attemptLogin and
     * forgotPassword depend on it being set.
     */
    private EditText _emailView;
    private EditText _passwordView;

    public static int LOGIN_ACTIVITY_RESULT = 22020;
    public static int LOGIN_ACTIVITY_RESULT_REQUEST = 11010;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, no layout is inflated and
        // both view fields stay null.
        if (!isFinishing()) {
            setContentView(R.layout.activity_login);
            setTitle(R.string.account_login_title);

            hookEditTextViewFocusChanged(R.id.email);
            hookEditTextViewFocusChanged(R.id.password);

            _emailView = findViewById(R.id.email);
            // Prefills the email with the address stored in the current user session.
            _emailView.setText(Managers.get(LoginManager.class).getUserSession().getEmailAddress());

            _passwordView = findViewById(R.id.password);
            _passwordView.setOnEditorActionListener((textView, id, keyEvent) -> {
                // Both the layout's custom login action id and IME_NULL (the Enter key) submit the
                // form; returning true marks the action as handled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            });
    
            Button signInButton = findViewById(R.id.email_sign_in_button);
            signInButton.setOnClickListener(view -> {
                attemptLogin();
            });

            Button accountCreatorButton = findViewById(R.id.create_account_button);
            accountCreatorButton.setOnClickListener(view -> {
                Intent intent = new Intent(this, FSAccountCreatorActivity.class);
                startActivity(intent);
            });
        }
    }

    public void attemptLogin() {
        attemptLogin(false);
    }

    /**
     * clearLogins is passed straight to LoginManager.login; within this class it is true only when
     * the user accepts the too-many-devices prompt after error 27.
     */
    public void attemptLogin(boolean clearLogins) {
        // Reset errors.
        _emailView.setError(null);
        _passwordView.setError(null);

        // Store values at the time of the login attempt.
        String email = _emailView.getText().toString();
        String password = _passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            _passwordView.setError(getString(R.string.error_invalid_password));
            focusView = _passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            _emailView.setError(getString(R.string.error_field_required));
            focusView = _emailView;
            cancel = true;
        }
        else if (!isEmailValid(email)) {
            _emailView.setError(getString(R.string.error_invalid_email));
            focusView = _emailView;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so this branch is taken exactly when
        // a check failed.
        if (cancel && focusView != null) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner and start the login attempt.
            showWaiting(getString(R.string.app_login_wait_msg));

            // The callbacks capture the email and password read at submission, so the resend
            // dialog uses the address that was refused even if the field is edited afterwards.
            Managers.get(LoginManager.class).login(email, password, clearLogins, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean withResult) {
                    stopWaiting();

                    // Purchases are restored right after a successful login, before the activity
                    // closes.
                    BillingManager.manager().restorePurchases(true);

                    finish();
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    stopWaiting();

                    // 21: account not verified
                    if (nErrorCode == 21) {
                        // give the opportunity to resend the verification
                        AlertDialog.Builder verificationPromptBuilder = new AlertDialog.Builder(LoginActivity.this);

                        // The negative button has no listener, so it only dismisses the dialog.
                        verificationPromptBuilder.setTitle(getString(R.string.account_not_verified_msg_title)).setMessage(getString(R.string.resend_account_verification_message))
                            .setPositiveButton(getString(R.string.resend_account_confirmation_positive_button), (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    showWaiting(getString(R.string.requesting_confirmation_wait_msg));

                                    // The confirmation is resent to the address that was just refused.
                                    Managers.get(LoginManager.class).resendAccountConfirmation(email, new ManagerHelper.CallbackUIWithResult<String>() {
                                        @Override
                                        public void onSuccess(String data) {
                                            // The text returned by the manager becomes the dialog
                                            // body.
                                            displayMessage(getString(R.string.account_verification_msg_resent_title), data, false);
                                        }

                                        @Override
                                        public void onError(int nErrorCode, String error) {
                                            displayMessage(getString(R.string.account_error), error, false);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getString(R.string.ok), null);

                        verificationPromptBuilder.create().show();
                    }
                    // 27: too many devices signed in
                    else if(nErrorCode == 27){
                        //give the opportunity to login on a replacement device
                        AlertDialog.Builder alertPromptBuilder = new AlertDialog.Builder(LoginActivity.this);
                        // Yes calls attemptLogin(true), which rereads and revalidates both fields
                        // before retrying; No only dismisses.
                        alertPromptBuilder.setTitle(R.string.error_too_many_logins).setMessage(R.string.error_too_many_logins_msg)
                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                    attemptLogin(true);
                                })
                                .setNegativeButton(R.string.no, null).show();
                    }
                    else {
                        displayMessage(getString(R.string.account_error), error, false);
                    }
                }
            });
        }
    }

    /**
     * Unlike attemptLogin, only emptiness is checked here; the email format is not validated
     * before the request.
     */
    public void forgotPassword(View view) {
        String email = _emailView.getText().toString();

        if (email.length() == 0) {
            _emailView.setError(getString(R.string.error_field_required));
            displayToast(getString(R.string.error_field_required), 0);
        }
        else {
            // display waiting
            showWaiting(getString(R.string.pocessing_new_password_request));

            // The manager's reply text is shown as account information on success or as an account
            // error on failure.
            Managers.get(LoginManager.class).forgotPassword(email, new ManagerHelper.CallbackUIWithResult<String>() {
                @Override
                public void onSuccess(String data) {
                    displayMessage(getString(R.string.account_information_msg_title), data, false);
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    displayMessage(getString(R.string.account_error), error, false);
                }
            });
        }
    }
}
