/*
 * Wraps the bound billing service (API version 3) in setup, inventory, purchase-flow and consume
 * operations, each guarded by disposal and setup checks. startSetup binds the service, and its
 * connection callback sets _service, _subscriptionsSupported and _setupDone, which every later
 * operation reads, so setup has to succeed first. A purchase spans two calls: launchPurchaseFlow
 * stores the request code, listener and item type, and handleActivityResult reads and clears them.
 * Purchases from the flow and from queryPurchases are checked by verifyPurchase against the key
 * given at construction, and every outcome travels as an IabResult holding a service code or one
 * of this class's negative codes.
 */
package com.jalrafen.googlebilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the store's in-app billing service (version 3) through IInAppBillingService. Bind it
 * with startSetup, then query purchases and prices, run a purchase flow from an activity, consume
 * purchases, and dispose of it when done. Every purchase the service reports must carry a
 * signature that verifies against the store's public key, or it is dropped.
 */
public class IabHelper
{
    /**
     * Codes as the billing service returns them; getResponseDesc finds the text for 0 to 8 by
     * position in its store list, so these values and that list must stay in step.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Codes made by this class rather than the service; each equals IABHELPER_ERROR_BASE minus its
     * position in getResponseDesc's helper list, e.g. -1005 sits at position 5.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Keys of the bundles and intent extras that the service reads and writes.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Item types sent to the service and stored on each Purchase and SkuDetails; consume accepts
     * only ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * startSetup limits the bind intent to this package, so only a service in that package can
     * answer it.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Passed as the version argument of every service call, including the support checks in setup.
     */
    private static final int API_VERSION = 3;
    /**
     * Largest number of SKUs in one getSkuDetails request; querySkuDetails sends 45 SKUs as
     * batches of 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        /**
         * info is null on every failure except a failed signature check, where the unverified
         * purchase is passed along with the failure code.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        /**
         * Receives the same Purchase that was given to consumeAsync, on the main thread.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Logger _logger = LoggerFactory.getLogger("IabHelper");

    /**
     * Set to null by dispose, which is why consume copies it to a local before checking it.
     */
    private Context _context;
    /**
     * Decoded anew on each verifyPurchase call; it is never checked here, so a bad key simply
     * makes every verification return false.
     */
    private final String _signatureBase64;
    private boolean _debugLog;
    /**
     * True only after the service connected and reported in-app support; dispose clears it.
     */
    private boolean _setupDone;
    private boolean _disposed;
    /**
     * Read by launchPurchaseFlow, which refuses subscription purchases without it, and by
     * queryInventory, which skips subscriptions without it.
     */
    private boolean _subscriptionsSupported;
    /**
     * Null before connection, after a disconnect and after dispose; checkSetupDone rejects a null
     * service even while _setupDone is still true.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConn;

    /**
     * State of the single pending purchase flow, written by launchPurchaseFlow and consumed by
     * handleActivityResult; a second launch before the first result arrives overwrites it.
     */
    private int _requestCode;
    private String _purchasingItemType;
    private OnIabPurchaseFinishedListener _purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The application context outlives any activity passed in; the service is bound and
        // unbound on it.
        _context = ctx.getApplicationContext();
        _signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        _debugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products (and whether it
     * supports subscriptions). The listener hears the outcome once, on the main thread when the
     * service connects, or at once when no billing service is installed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Disposal is checked before setup, so a disposed helper reports disposal rather than a
        // repeated setup.
        checkNotDisposed();
        if (_setupDone)
        {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        _serviceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after dispose sets no state and never reaches the
                // listener.
                if (_disposed)
                {
                    return;
                }
                logDebug("Billing service connected.");
                _service = IInAppBillingService.Stub.asInterface(service);
                // A null interface is reported as billing unavailable, and setup stays not done.
                if (_service == null)
                {
                    notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = _context.getPackageName();
                try
                {
                    // In-app support is required: its non-OK code goes to the listener as it is,
                    // and _setupDone stays false.
                    int response = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        _subscriptionsSupported = false;
                        notifySetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; any non-OK answer only leaves the flag
                    // false.
                    _subscriptionsSupported = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // Set before the listener hears success, so the listener may call
                    // queryInventory or launchPurchaseFlow straight from its callback.
                    _setupDone = true;
                }
                catch (RemoteException e)
                {
                    // A remote failure in either support check leaves _setupDone false, because
                    // the flag is only set after both calls return.
                    notifySetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // _setupDone is kept, but the null service makes checkSetupDone throw and consume
                // report service unavailable.
                _service = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // When no matching service exists or bindService returns false, nothing is bound and the
        // listener hears billing unavailable at once, on the caller's thread.
        List<?> services = _context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty() && _context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE))
        {
            return;
        }
        // Cleared so that dispose does not try to unbind a connection that was never bound.
        _serviceConn = null;
        notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    private void notifySetup(OnIabSetupFinishedListener listener, IabResult result)
    {
        if (listener != null)
        {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards.
     */
    public void dispose()
    {
        logDebug("Disposing.");
        _setupDone = false;
        if (_serviceConn != null && _context != null)
        {
            try
            {
                // Unbinding a connection that is not bound throws IllegalArgumentException; that
                // case is only logged, so dispose still finishes.
                _context.unbindService(_serviceConn);
            }
            catch (IllegalArgumentException e)
            {
                _logger.warn("Billing service was not bound.");
            }
        }
        // From here checkNotDisposed makes public operations throw, and a late onServiceConnected
        // returns early; a second dispose finds _serviceConn null and skips the unbind.
        _disposed = true;
        _context = null;
        _serviceConn = null;
        _service = null;
        // Without a listener, handleActivityResult returns false for a result that arrives after
        // dispose.
        _purchaseListener = null;
    }

    public boolean subscriptionsSupported()
    {
        return _subscriptionsSupported;
    }

    /**
     * Asks the service for a buy intent and starts it for a result. The outcome arrives through
     * handleActivityResult, which the activity must call from its onActivityResult. Failures before
     * the intent starts go straight to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");

        // Checked before the service is asked, so the listener hears
        // IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE without a remote call.
        if (ITEM_TYPE_SUBS.equals(itemType) && !_subscriptionsSupported)
        {
            notifyPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        try
        {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
            // A bundle with no response code counts as OK, so success also requires the buy intent
            // to be present.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                notifyPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null)
            {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "The buy intent is missing."), null);
                return;
            }
            // Saved before the intent starts, because the result comes back later through
            // handleActivityResult, which matches it by this request code alone.
            _requestCode = requestCode;
            _purchaseListener = listener;
            _purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            // A failed launch leaves no pending flow, and the listener hears the failure directly.
            _purchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            _purchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result belongs to another request. Otherwise the purchase listener
     * hears the outcome: success only with purchase data whose signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result is taken only when the request code matches and a flow is pending, so each flow
        // is answered at most once.
        if (requestCode != _requestCode || _purchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = _purchaseListener;
        // Cleared before any listener call, so a listener that starts a new flow from its callback
        // keeps the new listener.
        _purchaseListener = null;

        if (data == null)
        {
            notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // An intent without a response code counts as OK, so the result code and the data decide
        // the outcome.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // RESULT_OK with response OK goes on to parse and verify; RESULT_OK with another code,
        // e.g. 7, reports that code ("Item Already Owned"); RESULT_CANCELED reports
        // IABHELPER_USER_CANCELLED; any other result code reports
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            if (purchaseData == null || dataSignature == null)
            {
                notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try
            {
                // Parsed before verification so that a failure can name the SKU; the item type is
                // the one stored by launchPurchaseFlow.
                purchase = new Purchase(_purchasingItemType, purchaseData, dataSignature);
            }
            catch (JSONException e)
            {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // Verification covers the exact purchaseData string received, not the parsed fields.
            if (!verifyPurchase(_signatureBase64, purchaseData, dataSignature))
            {
                notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            notifyPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else
        {
            notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase)
    {
        if (listener != null)
        {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Owned purchases (in-app, then subscriptions when supported), and with querySkuDetails the
     * listings of the owned SKUs and of moreSkus. It blocks, so it belongs off the UI thread or in
     * a setup callback.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
    {
        // Steps run in order: in-app purchases, in-app listings, then subscription purchases and
        // listings; listings follow purchases because querySkuDetails reads the owned SKUs from
        // the inventory. The first non-OK code is thrown, and no partial inventory is returned.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try
        {
            Inventory inventory = new Inventory();
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails)
            {
                response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (_subscriptionsSupported)
            {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails)
                {
                    response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        throw new IabException(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inventory;
        }
        catch (RemoteException e)
        {
            // Remote and JSON failures are wrapped with this class's codes and keep the original
            // exception as cause.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Consumes the purchase on a worker thread, so it can be bought again. The listener hears the
     * outcome on the main thread, also when the helper is not set up. Subscriptions cannot be
     * consumed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls consumeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // A consume failure becomes the reported result instead of leaving the worker
                    // thread.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                }
                catch (IabException e)
                {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                // With a null listener the consume still runs, and its result is dropped.
                if (listener != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }, "iab consume").start();
    }

    private void consume(Purchase purchase) throws IabException
    {
        // Checks run in order: item type, token, then connection. A subscription, or a null item
        // type, fails with IABHELPER_INVALID_CONSUMPTION before the service is asked.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
        {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        if (token == null || token.isEmpty())
        {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        // Copied to locals because dispose may clear the fields while this runs on the worker
        // thread; the check and the call then use the same values.
        IInAppBillingService service = _service;
        Context context = _context;
        if (!_setupDone || service == null || context == null)
        {
            throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "The billing service is not connected.");
        }
        try
        {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            // The service's own code is thrown, e.g. 8 for an item that is not owned.
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        }
        catch (RemoteException e)
        {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    private int queryPurchases(Inventory inventory, String itemType) throws JSONException, RemoteException
    {
        // Pages through getPurchases: each page may return a continuation token, and the loop ends
        // when the token is absent or empty.
        String continueToken = null;
        do
        {
            Bundle ownedItems = _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // The first non-OK page stops the query; purchases added from earlier pages stay
                // in the inventory, but queryInventory throws and does not return it.
                return response;
            }
            // All three lists must be present, or the page counts as a bad response.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
            {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                String purchaseData = purchaseDataList.get(i);
                // Data and signatures are paired by index; a data entry without a matching
                // signature gets null, fails verification and is dropped.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (verifyPurchase(_signatureBase64, purchaseData, signature))
                {
                    // Stored by SKU, so a later purchase of the same SKU replaces an earlier one;
                    // invalid JSON throws JSONException up to queryInventory.
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                }
                else
                {
                    _logger.warn("Purchase signature verification failed; the purchase is not added to the inventory.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException
    {
        // Owned SKUs of this type come first, then each SKU from moreSkus not yet in the list, so
        // no SKU is asked twice; an empty list sends no request and returns OK.
        ArrayList<String> skuList = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH)
        {
            Bundle querySkus = new Bundle();
            // The sublist is copied into a new ArrayList for the bundle; with 45 SKUs the batches
            // are positions 0 to 19, 20 to 39 and 40 to 44.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skuList.subList(start, Math.min(skuList.size(), start + SKU_DETAILS_BATCH))));
            Bundle skuDetails = _service.getSkuDetails(API_VERSION, _context.getPackageName(), itemType, querySkus);
            // Without a details list the batch fails with its response code, or with
            // IABHELPER_BAD_RESPONSE when that code is OK; listings from earlier batches stay in
            // the inventory.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
            {
                int response = getResponseCodeFromBundle(skuDetails);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the key, the data and the signature are all present and the SHA1withRSA
     * signature of the data verifies against the key.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // A missing key, data or signature fails at once, without any decoding.
        if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature))
        {
            return false;
        }
        try
        {
            // Any exception, such as bad Base64 in the key or signature or an unusable key, is
            // logged and turned into false, so the purchase counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the string exactly as received, so changing
            // its characters breaks verification.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature));
        }
        catch (Exception e)
        {
            _logger.error("Purchase signature check failed: " + e.getMessage());
            return false;
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * A null bundle counts as a bad response rather than OK.
     */
    private int getResponseCodeFromBundle(Bundle b)
    {
        if (b == null)
        {
            return IABHELPER_BAD_RESPONSE;
        }
        return responseCodeOf(b.get(RESPONSE_CODE));
    }

    private int getResponseCodeFromIntent(Intent i)
    {
        return responseCodeOf(i.getExtras() != null ? i.getExtras().get(RESPONSE_CODE) : null);
    }

    /**
     * A missing code counts as OK, any Number is read as an int, and any other type is a bad
     * response.
     */
    private static int responseCodeOf(Object o)
    {
        if (o == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (o instanceof Number)
        {
            return ((Number) o).intValue();
        }
        _logger.error("Unexpected type for the response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * A readable text for a response code, e.g. "1:User Canceled" or "-1005:User cancelled".
     */
    public static String getResponseDesc(int code)
    {
        String[] store = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helper = ("-1000:Error/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // Helper codes are looked up by distance below the base: -1005 gives position 5,
        // "-1005:User cancelled", and -1011 gives position 11, which is past the list, so the
        // result is "-1011:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE)
        {
            int index = IABHELPER_ERROR_BASE - code;
            return index >= 0 && index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
        }
        // Other codes are looked up by value: 1 gives "1:User Canceled", while 9 or -5 give
        // "9:Unknown" and "-5:Unknown".
        return code >= 0 && code < store.length ? store[code] : code + ":Unknown";
    }

    private void checkSetupDone(String operation)
    {
        // Both the flag and the service are required, which also rejects a helper whose service
        // has disconnected.
        if (!_setupDone || _service == null)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void checkNotDisposed()
    {
        if (_disposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void logDebug(String msg)
    {
        // Messages are written only when enableDebugLogging turned this on, and only at the
        // logger's debug level.
        if (_debugLog)
        {
            _logger.debug(msg);
        }
    }
}
