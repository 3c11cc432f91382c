/*
 * Base activity for purchase screens. onCreate takes a store key, a parcelled Product and a SKU
 * from the launching intent, and subclasses read them through the protected getters. It keeps one
 * reusable progress dialog, which showWaiting raises and stopWaiting removes. displayMessage
 * replaces that dialog with an alert that can close the activity, and onDestroy dismisses any
 * progress dialog still showing.
 */
package com.jalrafen.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseBuyActivity extends Activity {
    private Logger _logger;
    public Logger getLogger() { return _logger; }

    /**
     * Extra keys that the launching intent must use for the values onCreate reads.
     */
    public static final String REQUESTED_STORE_KEY = "REQUESTED_STORE_KEY";
    public static final String REQUESTED_PRODUCT = "REQUESTED_PRODUCT";
    public static final String REQUESTED_PRODUCT_SKU = "REQUESTED_PRODUCT_SKU";

    public BaseBuyActivity() {
        _logger = LoggerFactory.getLogger("Buy Activity");
    }

    ProgressDialog _busyDialog;
    private String _key;
    private String _sku;
    private Product _theProduct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry an extras bundle, because getExtras returns null when there is
        // none. A key that is left out just gives null here.
        _key = getIntent().getExtras().getString(REQUESTED_STORE_KEY);
        _theProduct = getIntent().getExtras().getParcelable(REQUESTED_PRODUCT);
        _sku = getIntent().getExtras().getString((REQUESTED_PRODUCT_SKU));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWaiting();
    }

    protected Product getProduct() {
        return _theProduct;
    }

    protected String getSku() { return _sku; }


    protected String getKey() {
        return _key;
    }

    /**
     * The single dialog is created on first use and then retitled and shown again. The user cannot
     * cancel it, so the caller must call stopWaiting, directly or through displayMessage, to
     * remove it.
     */
    protected void showWaiting(String message) {
        if (_busyDialog == null)
            _busyDialog = new ProgressDialog(this);
        _busyDialog.setTitle(getString(R.string.please_wait_dialog_title));
        _busyDialog.setMessage(message);
        _busyDialog.setIndeterminate(true);
        _busyDialog.setCancelable(false);
        _busyDialog.show();
    }

    protected void stopWaiting() {
        if (_busyDialog != null && _busyDialog.isShowing()) {
            _busyDialog.dismiss();
        }
    }

    protected void displayMessage(String title, String message, final boolean closeActivityOnOK) {
        // Removes the progress dialog first so it does not stay on top of the alert.
        stopWaiting();
        AlertDialog alertDialog = new AlertDialog.Builder(
            this).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (closeActivityOnOK)
                        finish();
                }
            }).create();
        // With the flag set, the activity finishes whether the user taps OK or the alert is
        // dismissed some other way.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeActivityOnOK)
                    finish();
            }
        });
        alertDialog.show();
    }
}
