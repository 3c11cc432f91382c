/*
 * Shows the products on offer from BillingManager in a list. A tap on a product starts a purchase,
 * and a button restores purchases. loadProducts refills the products list that ProductAdapter
 * reads; it runs at creation and again for every billing broadcast the LocalBroadcastReceiver
 * gets. That receiver also shows a status line for failed, canceled and completed purchases and
 * for a finished restore. If prices are not yet loaded, a refresh is requested, and its update
 * broadcast reloads the list. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase screen: the products on offer with their prices, a tap to buy one, and a button to
 * restore purchases. With a SKU it offers that product and the bundles that include it; with a
 * Bible position it says which passage needs the purchase.
 */
public class PurchaseActivity extends BaseActivity {

    public static final String SKU = "SKU";
    public static final String BIBLE_POSITION = "biblePosition";

    /**
     * Backs both the adapter and the click listener, so list positions and indices line up. It is
     * cleared and refilled in place, never replaced.
     */
    private final List<Product> products = new ArrayList<>();
    private ProductAdapter adapter;
    private TextView statusTextView;
    private TextView emptyTextView;
    /**
     * Null until registration in onCreate; onDestroy checks it before unregistering.
     */
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setTitle(R.string.purchase_title);
        setDisplayHomeAsUpEnabled(true);
        setGAScreenName("Purchase");

        // Optional; it only adds the line saying which passage needs the purchase.
        final BiblePosition position = getIntent().getParcelableExtra(BIBLE_POSITION);
        if (position != null) {
            final TextView reasonTextView = findViewById(R.id.purchase_reason_text_view);
            reasonTextView.setText(getString(R.string.purchase_reason_position_format, position.toFormalName()));
            reasonTextView.setVisibility(View.VISIBLE);
        }
        statusTextView = findViewById(R.id.purchase_status_text_view);
        emptyTextView = findViewById(R.id.purchase_empty_text_view);

        adapter = new ProductAdapter();
        final ListView listView = findViewById(R.id.purchase_options_list_view);
        listView.setAdapter(adapter);
        // The clicked index is used directly as an index into products, the same list the adapter
        // shows.
        listView.setOnItemClickListener((parent, view, index, id) -> purchase(products.get(index)));

        findViewById(R.id.restore_purchases_button).setOnClickListener(v -> {
            // The status is shown first; the outcome arrives later as a
            // BILLING_ALL_PRODUCTS_RESTORED broadcast, which replaces the message.
            showStatus(getString(R.string.restoring_purchases_msg));
            BillingManager.manager().restorePurchases(true);
        });

        localBroadcastReceiver = new LocalBroadcastReceiver();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The one receiver is registered once per action. LocalBroadcastManager.unregisterReceiver
        // removes all of these registrations in a single call in onDestroy.
        for (String action : new String[] {BillingManager.BILLING_PRICES_UPDATED, BillingManager.BILLING_PRODUCT_PURCHASED,
                BillingManager.BILLING_PRODUCT_RESTORED, BillingManager.BILLING_ALL_PRODUCTS_RESTORED,
                BillingManager.BILLING_PURCHASES_RESET, BillingManager.BILLING_PURCHASE_FAILED,
                BillingManager.BILLING_PURCHASE_CANCELED}) {
            localBroadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter(action));
        }

        // Products are listed from whatever BillingManager holds now. Rows without a price show
        // the unknown-price text until a price-update broadcast reloads them.
        loadProducts();
        if (!BillingManager.manager().arePricesLoaded()) {
            BillingManager.manager().refreshPrices(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
    }

    private void loadProducts() {
        final BillingManager billingManager = BillingManager.manager();
        products.clear();
        final String sku = getIntent().getStringExtra(SKU);
        // When there is no SKU extra, or getItem finds nothing for it, the screen falls back to
        // the filtered catalogue.
        final Product requested = sku != null ? billingManager.getItem(sku) : null;
        if (requested != null) {
            products.add(requested);
            for (Product product : billingManager.getProducts()) {
                // The requested product comes first, then every other product that includes it.
                // The identity check keeps the requested product from being listed twice.
                if (product != requested && includes(product, requested)) {
                    products.add(product);
                }
            }
        } else {
            for (Product product : billingManager.getProducts()) {
                // In catalogue mode a product must be flagged for this screen and must also pass
                // the ownership rules in isOffered.
                if (product.isShowInBiblePurchaseActivity() && isOffered(product, billingManager)) {
                    products.add(product);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when neither mode found anything.
        emptyTextView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Compares ids ignoring case, so a bundle listing "BOOK_A" includes a product whose id is
     * "book_a".
     */
    private static boolean includes(Product bundle, Product product) {
        for (String item : bundle.getIncludedItems()) {
            if (item.equalsIgnoreCase(product.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A product is hidden when any of its hide-if-owned items is owned, and, when it has
     * show-if-owned items, unless one of them is owned.
     */
    private static boolean isOffered(Product product, BillingManager billingManager) {
        for (String sku : product.getHideIfAnyOwnedList()) {
            if (billingManager.isOwned(sku)) {
                return false;
            }
        }
        // With hide list ["x"] and show list ["y","z"]: if x is owned, the product is hidden. If x
        // is not owned and z is, it is offered. If none is owned, it is hidden. An empty show list
        // means the product is offered once the hide check passes.
        if (product.getShowIfAnyOwnedList().isEmpty()) {
            return true;
        }
        for (String sku : product.getShowIfAnyOwnedList()) {
            if (billingManager.isOwned(sku)) {
                return true;
            }
        }
        return false;
    }

    private void purchase(Product product) {
        final BillingManager billingManager = BillingManager.manager();
        // Tapping a product already owned does nothing and shows no message.
        if (billingManager.isOwned(product.getId())) {
            return;
        }
        showStatus(getString(R.string.purchase_in_progress_msg, product.getName()));
        // The purchase result comes back only through the broadcasts handled by
        // LocalBroadcastReceiver.
        billingManager.requestPurchase(product, product.getPurchaseSku(), this);
    }

    private void showStatus(String message) {
        statusTextView.setText(message);
        // A null or empty message hides the status line instead of showing a blank one.
        statusTextView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Read for every action but used only for the purchased message; a purchase broadcast
            // without a product changes no status.
            final Product product = intent.getParcelableExtra(BillingManager.BILLING_PRODUCT_FIELD);
            // BILLING_PRICES_UPDATED, BILLING_PRODUCT_RESTORED and BILLING_PURCHASES_RESET match
            // no branch and leave the status as it is.
            if (BillingManager.BILLING_PURCHASE_FAILED.equals(action)) {
                showStatus(getString(R.string.purchase_failed_format, intent.getStringExtra(BillingManager.BILLING_MESSAGE_FIELD)));
            } else if (BillingManager.BILLING_PURCHASE_CANCELED.equals(action)) {
                showStatus(getString(R.string.purchase_canceled_format, intent.getStringExtra(BillingManager.BILLING_MESSAGE_FIELD)));
            } else if (BillingManager.BILLING_PRODUCT_PURCHASED.equals(action) && product != null) {
                showStatus(getString(R.string.purchase_complete_format, product.getName()));
            } else if (BillingManager.BILLING_ALL_PRODUCTS_RESTORED.equals(action)) {
                showStatus(getString(R.string.restore_finished_msg));
            }
            // Every received action reloads the list, so owned labels, prices and ownership-based
            // visibility follow the latest billing state.
            loadProducts();
        }
    }

    private class ProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Product getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // All rows share one layout, so any recycled view can be refilled.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_option_item, parent, false);
            final Product product = getItem(position);
            ((TextView) view.findViewById(R.id.purchase_option_title_text_view)).setText(product.getName());
            ((TextView) view.findViewById(R.id.purchase_option_description_text_view)).setText(product.getDescription());
            final String price;
            // An owned product shows the owned label even if it has a price. A null or empty price
            // shows the unknown-price text.
            if (BillingManager.manager().isOwned(product.getId())) {
                price = getString(R.string.owned);
            } else if (product.getPurchasePrice() != null && !product.getPurchasePrice().isEmpty()) {
                price = product.getPurchasePrice();
            } else {
                price = getString(R.string.purchase_price_unknown);
            }
            ((TextView) view.findViewById(R.id.purchase_option_price_text_view)).setText(price);
            return view;
        }
    }
}
