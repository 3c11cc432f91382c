/*
 * Exercises BillingManager's ownership rules, saved purchases, restore, price refresh and a failed
 * purchase, with each test starting its own manager through BillingTestSupport.start and tearDown
 * shutting all managers down. Ownership is asked for by short id and by store SKU alike, and the
 * products the tests register are built by rental() and subscription(). Tests that touch the store
 * install a billing service through AppStart.installStore, start the work on the manager, and wait
 * on the main looper for a recorded local broadcast, because the results come back later and only
 * as broadcasts.
 */
package com.jalrafen.audiobible.data.billing;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.android.vending.billing.PaidBillingService;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.GoogleBuyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest
{
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the L suffix makes the arithmetic
     * long from the start.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @After
    public void tearDown()
    {
        Managers.shutdownManagers();
    }

    @Test
    public void freeItemsAreOpenPaidOnesNeedOwnershipAndBundlesCoverTheirItems()
    {
        BillingManager billing = BillingTestSupport.start();
        Product notes = new Product();
        notes.setId("psalm_notes");
        notes.setPurchaseSku("store.psalm_notes");
        notes.setFree(true);
        billing.registerProduct(notes);

        assertTrue(billing.isOwned("psalm_notes"));
        // Lookup accepts the purchase SKU in any letter case.
        assertTrue(billing.isOwned("STORE.PSALM_NOTES"));
        assertFalse(billing.isOwned("audio_nt"));
        // audio_nt is known by its id and by its SKU, yet it starts unowned; an unknown id is
        // simply reported as not owned.
        assertFalse(billing.isOwned("com.jalrafen.audiobible.audio_nt"));
        assertFalse(billing.isOwned("no_such_item"));
        // With nothing bought, the product that authorizes audio_nt is audio_nt itself.
        assertSame(billing.getItem("audio_nt"), billing.getAuthorizingProduct("audio_nt"));

        // Buying the audio_bible SKU makes the bundle owned, so audio_nt and audio_ot also answer
        // as owned and name the bundle as their authorizing product.
        billing.setProductPurchased("com.jalrafen.audiobible.audio_bible", "receipt", "", false);

        assertTrue(billing.isOwned("audio_bible"));
        assertTrue(billing.isOwned("audio_nt"));
        assertTrue(billing.isOwned("com.jalrafen.audiobible.audio_ot"));
        assertSame(billing.getItem("audio_bible"), billing.getAuthorizingProduct("audio_nt"));

        // A second manager, started after shutdown, reads back the ownership and the receipt that
        // the first one saved.
        Managers.shutdownManagers();
        BillingManager restarted = BillingTestSupport.start();
        assertTrue("saved purchase info survives a restart", restarted.isOwned("audio_bible"));
        assertEquals("receipt", restarted.getItem("audio_bible").getReceipt());
    }

    @Test
    public void rentalsAndSubscriptionsCountOnlyWhileTheyLast()
    {
        BillingManager billing = BillingTestSupport.start();
        long now = System.currentTimeMillis();
        // Both rentals allow 3 days and 48 watch hours (see rental()), so the one rented a day ago
        // still counts and the one rented ten days ago does not.
        billing.registerProduct(rental("fresh_rental", now - DAY_MS));
        billing.registerProduct(rental("late_rental", now - 10 * DAY_MS));
        // A subscription counts only while its expiration lies ahead: 0 is long past, and now plus
        // one day is still to come.
        billing.registerProduct(subscription("lapsed_subscription", 0));
        billing.registerProduct(subscription("active_subscription", now + DAY_MS));

        assertTrue(billing.isOwned("fresh_rental"));
        assertFalse(billing.isOwned("late_rental"));
        assertFalse(billing.isOwned("lapsed_subscription"));
        assertTrue(billing.isOwned("active_subscription"));
    }

    @Test
    public void restoreTakesTheStorePurchasesThatVerify()
    {
        BillingManager billing = BillingTestSupport.start();
        PaidBillingService store = AppStart.installStore(PaidBillingService.class);
        // The store reports audio_nt as owned by this app's package, as an in-app item.
        store.own(RuntimeEnvironment.getApplication().getPackageName(), "com.jalrafen.audiobible.audio_nt", "inapp");
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts(
                BillingManager.BILLING_PRODUCT_RESTORED, BillingManager.BILLING_ALL_PRODUCTS_RESTORED);

        billing.restorePurchases(true);
        waitFor(() -> broadcasts.has(BillingManager.BILLING_ALL_PRODUCTS_RESTORED));
        // The app's key fails to verify the purchase, so nothing becomes owned and no per-product
        // broadcast is sent, yet the broadcast for the finished restore still arrives.
        assertFalse("the app's key can't verify the test's purchase", billing.isOwned("audio_nt"));
        assertFalse(broadcasts.has(BillingManager.BILLING_PRODUCT_RESTORED));

        // Cleared so that the second wait needs a new finished-restore broadcast.
        broadcasts.received.clear();
        // With the store's public key set, the same purchase verifies: audio_nt alone becomes
        // owned, its broadcast carries the SKU, and the product gets a receipt.
        BaseStore.getStore().setStoreKey(PaidBillingService.publicKey());
        billing.restorePurchases(true);
        waitFor(() -> broadcasts.has(BillingManager.BILLING_ALL_PRODUCTS_RESTORED));

        assertTrue(billing.isOwned("audio_nt"));
        assertFalse(billing.isOwned("audio_bible"));
        Intent restored = broadcasts.last(BillingManager.BILLING_PRODUCT_RESTORED);
        assertEquals("com.jalrafen.audiobible.audio_nt", restored.getStringExtra(BillingManager.BILLING_PRODUCT_SKU));
        assertNotNull(billing.getItem("audio_nt").getReceipt());
    }

    @Test
    public void automaticRestoreRunsOncePerInstall()
    {
        BillingManager billing = BillingTestSupport.start();
        AppStart.installStore(InAppBillingServiceStandIn.class);
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts(BillingManager.BILLING_ALL_PRODUCTS_RESTORED);

        // False requests the automatic restore; the first call runs, and a second call in the same
        // install sends no broadcast even once the looper is idle.
        billing.restorePurchases(false);
        waitFor(() -> broadcasts.has(BillingManager.BILLING_ALL_PRODUCTS_RESTORED));
        broadcasts.received.clear();
        billing.restorePurchases(false);
        idle();

        assertFalse(broadcasts.has(BillingManager.BILLING_ALL_PRODUCTS_RESTORED));
    }

    @Test
    public void pricesComeFromTheStoreForTheKnownSkus()
    {
        BillingManager billing = BillingTestSupport.start();
        Product unlisted = new Product();
        unlisted.setId("unlisted");
        unlisted.setPurchaseSku("store.unlisted");
        // Registered with a SKU for which the store gives no price, so after the refresh its price
        // is an empty string.
        billing.registerProduct(unlisted);
        AppStart.installStore(InAppBillingServiceStandIn.class);
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts(BillingManager.BILLING_PRICES_UPDATED);

        // Prices arrive later; the PRICES_UPDATED broadcast marks the point where they count as
        // loaded.
        billing.refreshPrices(false);
        waitFor(() -> broadcasts.has(BillingManager.BILLING_PRICES_UPDATED));

        assertTrue(billing.arePricesLoaded());
        assertEquals("$6.99", billing.getItem("audio_bible").getPurchasePrice());
        assertEquals("$3.99", billing.getItem("audio_nt").getPurchasePrice());
        assertEquals("", billing.getItem("unlisted").getPurchasePrice());
    }

    @Test
    public void aPurchaseWithoutTheBillingServiceFails()
    {
        BillingManager billing = BillingTestSupport.start();
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts(BillingManager.BILLING_PURCHASE_FAILED);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();

        // No billing service is installed in this test, so the buy activity started for audio_nt's
        // SKU fails and broadcasts BILLING_PURCHASE_FAILED with a message naming the unavailable
        // service.
        billing.requestPurchase("audio_nt", host.get());
        Intent buy = Screens.nextStarted(GoogleBuyActivity.class);
        assertEquals("com.jalrafen.audiobible.audio_nt", buy.getStringExtra("REQUESTED_PRODUCT_SKU"));
        ActivityController<GoogleBuyActivity> buyer = Robolectric.buildActivity(GoogleBuyActivity.class, buy).setup();
        waitFor(() -> broadcasts.has(BillingManager.BILLING_PURCHASE_FAILED));
        // Both activities are taken through pause, stop and destroy before the assertions run.
        buyer.pause().stop().destroy();
        host.pause().stop().destroy();

        Intent failed = broadcasts.last(BillingManager.BILLING_PURCHASE_FAILED);
        assertTrue(failed.getStringExtra(BillingManager.BILLING_MESSAGE_FIELD).contains("Billing service unavailable"));
        assertFalse(billing.isOwned("audio_nt"));
    }

    /**
     * Builds a product marked as rented at rentedMS, with a 3-day rental period and 48 watch
     * hours; its rental SKU is its id.
     */
    private static Product rental(String id, long rentedMS)
    {
        Product product = new Product();
        product.setId(id);
        product.setRentalSku(id);
        product.setRentable(true);
        product.setRentalPeriodDays(3);
        product.setRentalWatchPeriodHours(48);
        product.setRented(true);
        product.setRentalDateMS(rentedMS);
        return product;
    }

    /**
     * Builds an owned subscription that ends at expirationMS; its purchase SKU is its id.
     */
    private static Product subscription(String id, long expirationMS)
    {
        Product product = new Product();
        product.setId(id);
        product.setPurchaseSku(id);
        product.setSubscription(true);
        product.setOwned(true);
        product.setExpirationMS(expirationMS);
        return product;
    }
}
