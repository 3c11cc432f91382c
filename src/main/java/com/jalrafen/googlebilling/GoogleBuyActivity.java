/*
 * Buys one product within a single activity. onCreate checks the product and SKU, connects
 * IabHelper with the store key and launches the purchase flow for an in-app item or a
 * subscription. The buy screen's result returns through onActivityResult, which hands it to the
 * helper, and the helper's callback leads to onPurchaseFinished. On success that method records a
 * rental or ownership on the Product and reports it to the store. Cancellations and errors are
 * reported to the store and shown as a message, and onDestroy disposes of the helper.
 */
package com.jalrafen.googlebilling;

import android.content.Intent;
import android.os.Bundle;

import com.jalrafen.billing.BaseBuyActivity;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.billing.R;
import com.jalrafen.googlebilling.util.IabHelper;
import com.jalrafen.googlebilling.util.IabResult;
import com.jalrafen.googlebilling.util.Purchase;

/**
 * Runs one Play purchase of the requested product and SKU: binds the billing service, starts its
 * buy screen and reports the outcome through the store (purchased, canceled or failed). A
 * purchase is reported only when the service returns purchase data signed with the store key.
 */
public class GoogleBuyActivity extends BaseBuyActivity
{
    /**
     * Request code passed to launchPurchaseFlow for the buy screen.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Null before setup, when the request is rejected, and after onDestroy; the setup callback and
     * onActivityResult check for that.
     */
    private IabHelper _helper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Product product = getProduct();
        final String sku = getSku();
        // With no product or no non-empty SKU there is nothing to buy: the failure is reported and
        // no billing connection is made.
        if (product == null || sku == null || sku.isEmpty())
        {
            reportError(product, getString(R.string.purchase_item_unknown));
            return;
        }

        showWaiting(getString(R.string.purchase_connecting_msg));
        _helper = new IabHelper(this, getKey());
        _helper.enableDebugLogging(false);
        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // Setup finishes asynchronously, so the activity may already be closing or
                // destroyed; the result is then ignored.
                if (isFinishing() || _helper == null)
                {
                    return;
                }
                if (!result.isSuccess())
                {
                    reportError(product, result.getMessage());
                    return;
                }
                // The product's own subscription flag chooses the item type to request.
                String itemType = product.isSubscription() ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
                _helper.launchPurchaseFlow(GoogleBuyActivity.this, sku, itemType, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
                {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                    {
                        onPurchaseFinished(product, sku, result, purchase);
                    }
                }, "");
            }
        });
    }

    private void onPurchaseFinished(Product product, String sku, IabResult result, Purchase purchase)
    {
        BaseStore store = BaseStore.getStore();
        // Success needs both a successful result and purchase data.
        if (result.isSuccess() && purchase != null)
        {
            getLogger().info("Purchase completed: " + purchase.getSku());
            product.setReceipt(GoogleStore.getEncodedReceipt(purchase));
            // Matched without regard to case: buying the rental SKU of a rentable product marks it
            // rented from the purchase time, with the rental not yet started (0). Any other SKU
            // makes it owned.
            if (product.isRentable() && sku.equalsIgnoreCase(product.getRentalSku()))
            {
                product.setRented(true);
                product.setRentalDateMS(purchase.getPurchaseTime());
                product.setRentalStartedMS(0);
            }
            else
            {
                product.setOwned(true);
            }
            // The item type returned with the purchase also marks the product as a subscription.
            if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType()))
            {
                product.setSubscription(true);
            }
            if (store != null)
            {
                store.notifyProductPurchase(product, purchase.getSku());
            }
            stopWaiting();
            // Success closes the activity with no message; the other outcomes show one instead.
            finish();
        }
        else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED
                || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
        {
            // Reached for either the helper's own cancel code or the billing service's user-cancel
            // code; both count as a cancel, not an error.
            getLogger().info("Purchase canceled: " + result.getMessage());
            if (store != null)
            {
                store.notifyProductCanceled(product, result.getMessage());
            }
            displayMessage(getString(R.string.purchase_canceled_title), result.getMessage(), true);
        }
        else
        {
            reportError(product, result.getMessage());
        }
    }

    private void reportError(Product product, String message)
    {
        getLogger().error("Purchase failed: " + message);
        BaseStore store = BaseStore.getStore();
        if (store != null)
        {
            store.notifyProductError(product, message);
        }
        displayMessage(getString(R.string.purchase_failed_title), message, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results the helper does not claim, and any result once the helper is null, go to the
        // default handling.
        if (_helper == null || !_helper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposed only once, and the null field makes later setup callbacks and activity results
        // skip the helper.
        if (_helper != null)
        {
            _helper.dispose();
            _helper = null;
        }
    }
}
