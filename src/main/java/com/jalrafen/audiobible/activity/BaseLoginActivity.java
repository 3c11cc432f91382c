package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalrafen.audiobible.R;

/**
 * Base of the sign-in and account screens: a busy dialog while the login server works, message
 * dialogs for its answers, and the soft keyboard put away when a form field loses focus.
 */
public class BaseLoginActivity extends BaseActivity
{
    private ProgressDialog _busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        stopWaiting();
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard when the view of this id loses focus.
     */
    protected void hookEditTextViewFocusChanged(int viewId)
    {
        findViewById(viewId).setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * One dialog is reused; the user can't cancel it, so each call needs a stopWaiting or a
     * displayMessage.
     */
    protected void showWaiting(String message)
    {
        if (_busyDialog == null) {
            _busyDialog = new ProgressDialog(this);
        }
        _busyDialog.setTitle(getString(R.string.please_wait_dialog_title));
        _busyDialog.setMessage(message);
        _busyDialog.setIndeterminate(true);
        _busyDialog.setCancelable(false);
        _busyDialog.show();
    }

    protected void stopWaiting()
    {
        if (_busyDialog != null && _busyDialog.isShowing()) {
            _busyDialog.dismiss();
        }
    }

    /**
     * Ends any busy dialog and shows the message; with closeActivityOnOK the screen finishes when
     * the message is dismissed.
     */
    protected void displayMessage(String title, String message, final boolean closeActivityOnOK)
    {
        stopWaiting();
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
        alertDialog.setOnDismissListener(dialog -> {
            if (closeActivityOnOK) {
                finish();
            }
        });
        alertDialog.show();
    }

    protected void displayToast(String message, int duration)
    {
        Toast.makeText(this, message, duration).show();
    }

    protected boolean isEmailValid(String email)
    {
        // Only checks for an "@", so "a@" passes and "user.example.com" fails.
        return email.contains("@");
    }

    protected boolean isPasswordValid(String password)
    {
        // Accepts 6 to 50 characters: "12345" fails and "123456" passes.
        return password.length() > 5 && password.length() < 51;
    }
}
