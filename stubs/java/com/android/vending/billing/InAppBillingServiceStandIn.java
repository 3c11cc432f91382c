/*
 * Product details come only from the listings file, which is read again from disk on every query,
 * not from the store's catalog.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store app's in-app billing service (IInAppBillingService, version 3), which
 * needs a device with the store app. It answers unpaid: it owns no purchases for anyone, and its
 * buy screen (PurchaseScreenStandIn) ends every purchase canceled. Its product listings, for price
 * queries, come from stubs/billing/products.json, looked for from the working folder upwards (or
 * the file named by the system property "billing.standin.products"). The app reaches it by
 * binding the store's billing action, which the start (AppStart) maps to this service.
 */
public class InAppBillingServiceStandIn extends Service
{
    public static final String PRODUCTS_FILE_PROPERTY = "billing.standin.products";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developerPayload";

    private static InAppBillingServiceStandIn _current;

    private final IInAppBillingService.Stub _binder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            if (apiVersion < 3) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            Bundle reply = new Bundle();
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (skus == null) {
                reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return reply;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                JSONObject listing = findListing(sku, type);
                if (listing != null) {
                    details.add(listing.toString());
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle reply = new Bundle();
            if (findListing(sku, type) == null) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return reply;
            }
            for (String[] purchase : ownedPurchases(packageName, type)) {
                if (sku.equals(skuOf(purchase[0]))) {
                    reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return reply;
                }
            }
            Intent screen = new Intent(InAppBillingServiceStandIn.this, PurchaseScreenStandIn.class);
            screen.putExtra(EXTRA_PACKAGE, packageName);
            screen.putExtra(EXTRA_SKU, sku);
            screen.putExtra(EXTRA_TYPE, type);
            screen.putExtra(EXTRA_PAYLOAD, developerPayload);
            PendingIntent pendingIntent = PendingIntent.getActivity(InAppBillingServiceStandIn.this, sku.hashCode(), screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", pendingIntent);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : ownedPurchases(packageName, type)) {
                items.add(skuOf(purchase[0]));
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            // With the default consume, this always returns RESULT_ITEM_NOT_OWNED (8), whereas the
            // store returns RESULT_OK for a token the user owns.
            return consume(packageName, purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    };

    public InAppBillingServiceStandIn()
    {
        _current = this;
    }

    static InAppBillingServiceStandIn current()
    {
        return _current;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return _binder;
    }

    /**
     * The purchases the user owns, each as {purchase JSON, signature}: none.
     */
    protected List<String[]> ownedPurchases(String packageName, String type)
    {
        return Collections.emptyList();
    }

    /**
     * Consumes an owned purchase by its token; with nothing owned there is nothing to consume.
     */
    protected boolean consume(String packageName, String purchaseToken)
    {
        return false;
    }

    /**
     * The buy screen's answer: the user did not pay, so the purchase ends canceled.
     */
    protected Bundle purchase(String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    /**
     * The store listing of the SKU for the item type, as the service reports it, or null.
     */
    protected JSONObject findListing(String sku, String type)
    {
        JSONArray listings = readListings();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.optJSONObject(i);
            // A listing without a type field counts as inapp, so it never matches a subs query.
            if (listing != null && listing.optString("productId").equals(sku) && listing.optString("type", "inapp").equals(type)) {
                return listing;
            }
        }
        return null;
    }

    private static JSONArray readListings()
    {
        File file = new File(System.getProperty(PRODUCTS_FILE_PROPERTY, "stubs/billing/products.json"));
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); !file.isFile() && dir != null; dir = dir.getParentFile()) {
            file = new File(dir, "stubs/billing/products.json");
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            return new JSONArray();
        }
    }

    private static String skuOf(String purchaseJson)
    {
        try {
            return new JSONObject(purchaseJson).optString("productId");
        }
        catch (Exception e) {
            return "";
        }
    }
}
