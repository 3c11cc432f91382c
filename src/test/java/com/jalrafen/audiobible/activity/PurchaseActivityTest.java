/*
 * Drives the purchase screen under Robolectric against the billing layer. Each test starts the app
 * through BillingTestSupport and waits until BillingManager reports prices loaded, then opens
 * PurchaseActivity and reads its list rows and status text. A purchase is a row tap that starts
 * GoogleBuyActivity, whose intent is handed to BillingTestSupport.runBuyScreen, and the result is
 * checked on screen and through BillingManager.isOwned. With the default store a purchase ends
 * canceled. Installing PaidBillingService before start() and setting its public key on the store
 * makes the purchase succeed. tearDown stops the app after every test.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PaidBillingService;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.BillingTestSupport;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.googlebilling.GoogleBuyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest
{
    /**
     * Set by start(), so every helper or assertion that uses it needs start() to run first in the
     * test.
     */
    private BillingManager _billing;
    private PurchaseActivity _activity;

    /** Starts the app, and waits until its start-up restore is done. */
    private void start() throws Exception
    {
        BillingTestSupport.startApp();
        _billing = BillingManager.manager();
        // The tests compare price texts, so the screen is opened only after this wait; opening
        // earlier could build rows before the prices are known.
        waitFor(() -> _billing.arePricesLoaded());
    }

    @After
    public void tearDown()
    {
        // Runs after every test, including failed ones, so each test starts the app again from the
        // stopped state.
        AppStart.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        return AppStart.open(screen, intent).get();
    }

    private ListView list()
    {
        return _activity.findViewById(R.id.purchase_options_list_view);
    }

    private String status()
    {
        TextView status = _activity.findViewById(R.id.purchase_status_text_view);
        // A hidden status counts as empty text, so waits such as contains("canceled") pass only
        // once the screen actually shows the message.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Each row as "title | price". */
    private List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        // The adapter is read again on each pass, so the rows reflect the adapter at call time.
        // getView with a null convertView builds a fresh row view for every index.
        for (int i = 0; i < list().getAdapter().getCount(); i++)
        {
            View row = list().getAdapter().getView(i, null, list());
            rows.add(((TextView) row.findViewById(R.id.purchase_option_title_text_view)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.purchase_option_price_text_view)).getText());
        }
        return rows;
    }

    private void open()
    {
        _activity = open(PurchaseActivity.class, new Intent());
    }

    /** Taps the row and runs the store's purchase screen that it opens. */
    private void buy(int row)
    {
        // performItemClick takes the row view, its position and its id; the row index is passed as
        // both position and id.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        // nextStarted picks the GoogleBuyActivity intent that the tap started, and runBuyScreen
        // plays that screen so its result reaches the billing layer.
        BillingTestSupport.runBuyScreen(Screens.nextStarted(GoogleBuyActivity.class));
    }

    @Test
    public void offersThePackagesWithTheStorePrices() throws Exception
    {
        start();
        open();

        // Row order is fixed: index 2 is the complete bundle that the buy tests tap.
        assertEquals(List.of("Old Testament audio | $4.99", "New Testament audio | $3.99", "Complete Bible audio | $6.99"), rows());
    }

    @Test
    public void aPurchaseEndsCanceledWhenTheStoreIsNotPaid() throws Exception
    {
        start();
        open();

        // Row 2 is the complete bundle; with the default store the purchase is canceled, so
        // nothing becomes owned and the row keeps its price.
        buy(2);
        waitFor(() -> status().contains("canceled"));

        assertFalse(_billing.isOwned("audio_bible"));
        assertEquals("Complete Bible audio | $6.99", rows().get(2));
    }

    @Test
    public void aPaidPurchaseOwnsTheBundleAndItsItems() throws Exception
    {
        // Installed before start(), so the app starts with the paid billing service in place.
        AppStart.installStore(PaidBillingService.class);
        start();
        // The store exists only once the app has started, so the key is set after start() and
        // before any purchase is made on the opened screen.
        BaseStore.getStore().setStoreKey(PaidBillingService.publicKey());
        open();

        buy(2);
        waitFor(() -> status().equals("Complete Bible audio is yours."));

        assertTrue(_billing.isOwned("audio_bible"));
        // Buying the bundle also makes its included New Testament item owned.
        assertTrue(_billing.isOwned("audio_nt"));
        // Once the bundle is owned, the list collapses to that single row, with "Owned" in place
        // of a price.
        assertEquals(List.of("Complete Bible audio | Owned"), rows());
    }

    @Test
    public void restoreWithNothingOwnedLeavesEverythingForSale() throws Exception
    {
        start();
        open();

        // With nothing owned, a restore still reports success but changes no ownership and keeps
        // all three rows.
        _activity.findViewById(R.id.restore_purchases_button).performClick();
        waitFor(() -> status().equals("Your purchases are restored."));

        assertEquals(3, rows().size());
        assertFalse(_billing.isOwned("audio_ot"));
    }

    @Test
    public void aSkuOffersItsProductAndTheBundlesThatIncludeIt() throws Exception
    {
        start();
        // With the SKU extra, only that product and the bundles that include it are listed:
        // audio_nt gives the New Testament row and the complete bundle, but not the Old Testament
        // row.
        _activity = open(PurchaseActivity.class, new Intent().putExtra(PurchaseActivity.SKU, "audio_nt"));

        assertEquals(List.of("New Testament audio | $3.99", "Complete Bible audio | $6.99"), rows());
    }
}
