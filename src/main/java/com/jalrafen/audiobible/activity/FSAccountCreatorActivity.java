/*
 * Collects sign-up fields, checks them locally and asks LoginManager to create the account.
 * attemptCreate clears earlier errors, then validates user name, password and email, and focuses
 * one failing field. Only when all checks pass does it show a waiting message and send the
 * request. The callback shows either the server's status text (passing true) or its error (passing
 * false) through displayMessage.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Creates an account on the login server. The fields are checked as LoginActivity checks them;
 * the server's answer is shown, and the screen closes once an account is made.
 */
public class FSAccountCreatorActivity extends BaseLoginActivity
{
    private EditText _emailView;
    private EditText _passwordView;
    private EditText _userNameView;
    private EditText _firstNameView;
    private EditText _lastNameView;
    private EditText _promoCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_creator);
        setTitle(R.string.create_account);

        _emailView = findViewById(R.id.account_email);
        _passwordView = findViewById(R.id.account_password);
        _userNameView = findViewById(R.id.account_user_name);
        _firstNameView = findViewById(R.id.account_first_name);
        _lastNameView = findViewById(R.id.account_last_name);
        _promoCodeView = findViewById(R.id.account_promo_code);

        // Only the three fields that attemptCreate validates get the focus hook.
        hookEditTextViewFocusChanged(R.id.account_email);
        hookEditTextViewFocusChanged(R.id.account_password);
        hookEditTextViewFocusChanged(R.id.account_user_name);

        findViewById(R.id.account_create_button).setOnClickListener(view -> attemptCreate());
    }

    public void attemptCreate()
    {
        _emailView.setError(null);
        _passwordView.setError(null);
        _userNameView.setError(null);

        String email = _emailView.getText().toString().trim();
        // The password is taken exactly as typed, unlike the other fields, which are trimmed.
        String password = _passwordView.getText().toString();
        String userName = _userNameView.getText().toString().trim();
        String promoCode = _promoCodeView.getText().toString().trim();

        // Every check runs and each failing field shows its error, but the last failure overwrites
        // errorView. Email wins over password, which wins over user name: with an empty email and
        // a short password, both show errors and focus goes to the email field.
        EditText errorView = null;
        if (TextUtils.isEmpty(userName)) {
            _userNameView.setError(getString(R.string.error_field_required));
            errorView = _userNameView;
        }
        if (!isPasswordValid(password)) {
            _passwordView.setError(getString(R.string.error_invalid_password));
            errorView = _passwordView;
        }
        if (TextUtils.isEmpty(email)) {
            _emailView.setError(getString(R.string.error_field_required));
            errorView = _emailView;
        }
        else if (!isEmailValid(email)) {
            _emailView.setError(getString(R.string.error_invalid_email));
            errorView = _emailView;
        }

        if (errorView != null) {
            errorView.requestFocus();
            return;
        }

        showWaiting(getString(R.string.creating_account_wait_msg));
        // An empty promo code is sent as null, not as an empty string.
        Managers.get(LoginManager.class).createAccount(email, password, userName,
                _firstNameView.getText().toString().trim(), _lastNameView.getText().toString().trim(),
                promoCode.isEmpty() ? null : promoCode, null,
                new ManagerHelper.CallbackUIWithResult<String>() {
                    @Override
                    public void onSuccess(String status) {
                        displayMessage(getString(R.string.account_information_msg_title), status, true);
                    }

                    @Override
                    public void onError(int nErrorCode, String error) {
                        displayMessage(getString(R.string.account_error), error, false);
                    }
                });
    }
}
