/*
 * Connects the app's generic store to Google Play billing through IabHelper. It launches
 * GoogleBuyActivity for purchases, with the product, store key and SKU as intent extras. Restores
 * and price queries each start a background thread that sets up a fresh IabHelper and queries
 * inventory from the setup callback. They report through the base store's notify methods, then
 * clear a flag that blocks a second run of the same kind. Restored rentals are consumed and
 * reported as purchases. getEncodedReceipt packs a purchase into the Base64 JSON receipt sent with
 * restore notifications.
 */
package com.jalrafen.googlebilling;

import android.content.Context;
import android.content.Intent;

import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.util.Base64;
import com.jalrafen.googlebilling.util.IabException;
import com.jalrafen.googlebilling.util.IabHelper;
import com.jalrafen.googlebilling.util.IabResult;
import com.jalrafen.googlebilling.util.Inventory;
import com.jalrafen.googlebilling.util.Purchase;
import com.jalrafen.googlebilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleStore extends BaseStore
{
    /**
     * Set before a restore thread starts and cleared when its setup callback ends or setup throws;
     * while it is true, restoreTransactions does nothing, even when forced.
     */
    private boolean _bRestoringPurchases = false;
    /**
     * The same kind of guard for refreshPrices, cleared without any notification.
     */
    private boolean _bQueryingForPrices = false;

    @Override
    public String getStoreName()
    {
        return "GooglePlay";
    }

    /**
     * With no context passed, the store's own context is used and FLAG_ACTIVITY_NEW_TASK is added,
     * so the start works even if that context is not an Activity. A caller's context gets
     * FLAG_ACTIVITY_SINGLE_TOP instead. Launch failures are only logged.
     */
    @Override
    public void requestPurchase(final Product product, final String sku, final android.content.Context context)
    {
        try
        {
            //	create an intent to start the purchase activity
            Context buyContext = context;
            if (context == null)
            {
                buyContext = getContext();
            }
            Intent goPurchaseIntent = new Intent(buyContext, GoogleBuyActivity.class);
            goPurchaseIntent.putExtra("REQUESTED_PRODUCT", product);
            goPurchaseIntent.putExtra("REQUESTED_STORE_KEY", getStoreKey());
            goPurchaseIntent.putExtra("REQUESTED_PRODUCT_SKU", sku);
                        goPurchaseIntent.addFlags(context == null ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_SINGLE_TOP);
            buyContext.startActivity(goPurchaseIntent);
        }
        catch(Exception e)
        {
            getLogger().error("Error launching purchase activity " + e.getLocalizedMessage());
        }
    } // requestPurchase()

    /**
     * Runs when forced or when continueWithRestore agrees, and only if no restore is in progress.
     * notifyProductRestoreStarted fires before the thread starts. notifyRestoreFinished comes from
     * the callback's finally, the thread's catch or the catch around the thread start.
     */
    @Override
    public void restoreTransactions(boolean bForceRestore)
    {
        if ( (bForceRestore || continueWithRestore()) && !_bRestoringPurchases)
        {
            notifyProductRestoreStarted(bForceRestore);
            _bRestoringPurchases = true;
            try
            {
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            final IabHelper helper = new IabHelper(getContext(), getStoreKey());
                            helper.enableDebugLogging(false);
                            helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                            {
                                public void onIabSetupFinished(IabResult result)
                                {
                                    try
                                    {
                                        // Called for every setup outcome, so the store counts as
                                        // initialized even when setup failed; a failed setup skips
                                        // the query and reports no restores.
                                        notifyStoreInitialized();

                                        getLogger().info("restoring purchases from play store.");

                                        if (result.isSuccess())
                                        {
                                            try
                                            {
                                                // Unlike refreshPrices, this passes false and no SKU
                                                // list; only getAllPurchases is read from the
                                                // result.
                                                Inventory inventory = helper.queryInventory(false, null);
                                                if ((inventory != null))
                                                {
                                                    List<Purchase> purchases = inventory.getAllPurchases();
                                                    if (purchases != null)
                                                    {
                                                        getLogger().info(String.format(Locale.US, "Restoring %d purchases from the google store.", purchases == null ? 0 : purchases.size()));

                                                        for (Purchase purchase : purchases)
                                                        {
                                                            if (purchase != null)
                                                            {
                                                                getLogger().info("Restoring: " + purchase.getSku());
                                                                // SKUs with no matching product are skipped without
                                                                // any notification.
                                                                Product product = getProductFromSku(purchase.getSku());

                                                                //	this is a kludge to get around the fact that we need to "consume" a rental when it is
                                                                //	restored so that we do not re-gain control of the product.
                                                                if ((product != null) && (product.isRentable()) &&
                                                                        (purchase.getSku().equalsIgnoreCase(product.getRentalSku())))
                                                                {
                                                                    // Rentals are consumed asynchronously and reported
                                                                    // as purchases from that callback, which can arrive
                                                                    // after notifyRestoreFinished below has fired.
                                                                    cleanUpRestoredRental(product, purchase);
                                                                }
                                                                else if (product != null)
                                                                {
                                                                    // The last argument marks subscriptions, recognised
                                                                    // by the item type "subs" in any letter case.
                                                                    notifyProductRestored(purchase.getSku(), GoogleStore.getEncodedReceipt(purchase), purchase.getItemType().equalsIgnoreCase("subs"));
                                                                }
                                                            }
                                                        }
                                                    } else
                                                    {
                                                        getLogger().info("No inventory returned.");
                                                    }
                                                } else
                                                {
                                                    getLogger().info("No inventory returned.");
                                                }

                                            } catch (IabException e)
                                            {
                                                getLogger().error("Error retrieving purchases " + e.getLocalizedMessage());
                                            }
                                            // Reached only when setup succeeded; rental
                                            // consumption uses its own helper, not this one.
                                            helper.dispose();
                                        }
                                    }
                                    finally
                                    {
                                        // Clearing the flag in finally lets a later restore start
                                        // even if handling a purchase threw.
                                        _bRestoringPurchases = false;
                                        notifyRestoreFinished();
                                    }
                                } // onIabSetupFinished()
                            });
                        } // try
                        catch(Exception e)
                        {
                            // Catches failures in creating the helper or starting setup, so the
                            // guard is cleared and listeners are told the restore ended.
                            getLogger().error("Error retrieving purchases (2) " + e.getLocalizedMessage());
                            _bRestoringPurchases = false;
                            notifyRestoreFinished();
                        }
                    } // run()
                });

                thread.start();
            }
            catch(Exception e)
            {
                // Covers a failure to create or start the thread, which would otherwise leave the
                // flag set for good.
                _bRestoringPurchases = false;
                notifyRestoreFinished();
            }

        } // if restore
    } // restoreTransactions()

    /**
     * Builds a separate IabHelper and consumes the purchase once setup reports back, whatever the
     * setup result. It then marks the product rented, with the purchase time as the rental date
     * and a zero start time, and reports a purchase of its rental SKU through the global store.
     * The helper is disposed only inside the consume callback.
     */
    private void cleanUpRestoredRental(final Product product, final Purchase purchase)
    {
        getLogger().info("Restoring rental purchase - need to mark as consumed.");
        final IabHelper helper = new IabHelper(getContext(), getStoreKey());
        helper.enableDebugLogging(false);

        try
        {
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    // The purchase used in the callback below is the listener's parameter, which
                    // shadows the outer purchase.
                    helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                    {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                            //	now mark the product as rented
                            product.setRented(true);
                            product.setRentalDateMS(purchase.getPurchaseTime());
                            product.setRentalStartedMS(0);

                            getLogger().info("Rental marked as consumed.");

                            // Goes through BaseStore.getStore() rather than this instance, so the
                            // purchase reaches whichever store is globally registered.
                            BaseStore.getStore().notifyProductPurchase(product, product.getRentalSku());

                            helper.dispose();
                        } // onConsumeFinished()
                    });
                } // onIabSetupFinished()
            });
        }
        catch(Exception e)
        {
            getLogger().error("Error cleaning up rental restore: " + e.getLocalizedMessage());
        } // try/catch

    } // cleanUpRestoredRental()

    /**
     * Fetches price details for the given SKUs on a background thread and reports them through
     * notifyPricesReceived. Batches are taken out of the list, so the caller must pass a mutable
     * list and finds it empty afterwards. A call made while a query runs is ignored, and its SKUs
     * are not queued.
     */
    @Override
    public void refreshPrices(final List<String> skus)
    {
        if (!_bQueryingForPrices)
        {
            _bQueryingForPrices = true;
            try
            {
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            final IabHelper helper = new IabHelper(getContext(), getStoreKey());
                            helper.enableDebugLogging(false);
                            helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                            {
                                public void onIabSetupFinished(IabResult result)
                                {
                                    try
                                    {
                                        notifyStoreInitialized();

                                        getLogger().info("querying for prices.");

                                        if (result.isSuccess())
                                        {
                                            //	allocate a dictionary to hold the prices
                                            Map<String, Map<String, String>> priceList = new HashMap<>();

                                            //	query the skus in batches of at most 19
                                            while (skus.size() > 0)
                                            {
                                                //	now set up a sublist from the original
                                                ArrayList<String> sublist = new ArrayList<>(skus.subList(0, Math.min(19, skus.size())));
                                                // removeAll drops every copy of each batched SKU, so
                                                // duplicates are queried once; 45 distinct SKUs give
                                                // batches of 19, 19 and 7.
                                                skus.removeAll(sublist);

                                                try
                                                {
                                                    // A failed batch is only logged and the loop moves
                                                    // on, so prices from the other batches are still
                                                    // reported.
                                                    Inventory inventory = helper.queryInventory(true, sublist);
                                                    if ((inventory != null))
                                                    {
                                                        for (String sku : sublist)
                                                        {
                                                            SkuDetails details = inventory.getSkuDetails(sku);
                                                            if (details != null)
                                                            {
                                                                String strPrice = details.getPrice();
                                                                Map<String, String> sinfo = new HashMap<>();
                                                                sinfo.put("price", strPrice);
                                                                sinfo.put("sku", details.getSku());
                                                                sinfo.put("title", details.getTitle());
                                                                sinfo.put("description", details.getDescription());
                                                                sinfo.put("type", details.getType());
                                                                // Keyed by the requested SKU; SKUs without details
                                                                // are absent from the map rather than mapped to
                                                                // null.
                                                                priceList.put(sku, sinfo);
                                                            }
                                                        }
                                                    }

                                                } catch (IabException e)
                                                {
                                                    getLogger().info("Error querying for prices " + e.getLocalizedMessage());
                                                }
                                            } // while

                                            //	if we have some prices
                                            if (priceList.size() > 0)
                                            {
                                                // When no SKU returned details, no notification is
                                                // sent at all.
                                                notifyPricesReceived(priceList);
                                            }
                                            helper.dispose();
                                        } // if success
                                    }
                                    finally
                                    {
                                        // Unlike the restore path, clearing this flag sends no
                                        // notification.
                                        _bQueryingForPrices = false;
                                    }

                                } // onIabSetupFinished()
                            });
                        } // try
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            _bQueryingForPrices = false;
                        }
                    } // run()
                });

                thread.start();
            }
            catch(Exception e)
            {
                _bQueryingForPrices = false;
            }
        } // if not querying
    } // refreshPrices()

    /**
     * Returns null if a JSONException occurs while building the object. "Product" and
     * "PurchaseName" both carry the SKU, "ProductID" carries the app ID from the global store, and
     * the Google purchase fields follow under their own names.
     */
    public static String getEncodedReceipt(Purchase purchase)
    {
        final JSONObject object = new JSONObject();

        //	collect the purchase details into a JSON receipt
        String strReceipt = null;
        try
        {

            String strPurchaseName = purchase.getSku();

            // get a handle on some of the transaction details
            String strOrderID = purchase.getOrderId();
            String strPackage = purchase.getPackageName();
            long nPurchaseTime = purchase.getPurchaseTime();
            long nPurchaseState = purchase.getPurchaseState();
            String strDevPayload = purchase.getDeveloperPayload();
            String strPurchaseToken = purchase.getToken();

            object.put("Product", strPurchaseName);

            object.put("Store", "GooglePlay");

            object.put("PurchaseTime", nPurchaseTime);

            object.put("PurchaseName", strPurchaseName);

            // the app id of the store
            object.put("ProductID", BaseStore.getStore().getAppID());

            // if there is no developer payload, submit the token value instead
            if ((strDevPayload==null) || (strDevPayload.length()==0))
            {
                // Example: an empty payload with token "t1" makes DevPayload "t1", the same value
                // as purchaseToken.
                strDevPayload = strPurchaseToken;
            }
            object.put("DevPayload", strDevPayload);

            //	Google purchase details
            object.put("purchaseToken", strPurchaseToken);
            object.put("orderID", strOrderID);
            object.put("packageName", strPackage);
            object.put("purchaseState", nPurchaseState);

            // JSON stringify the object and base64 encode it (converting it into a String).
            strReceipt = Base64.encode(object.toString().getBytes());
        } // try
        catch (JSONException e)
        {
            BaseStore.getStore().getLogger().error("Error processing purchase " + e.getLocalizedMessage());
        }

        return strReceipt;
    } // getEncodedReceipt()
}
