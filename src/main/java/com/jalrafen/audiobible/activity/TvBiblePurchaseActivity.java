/*
 * Explains why a purchase is needed and lists the products named in a string-array resource for
 * sale. onCreate reads the mode extra to choose the reason text, finishing on a missing or unknown
 * mode, then fills the list from BillingManager if prices are loaded or asks it to refresh them. A
 * local broadcast receiver reacts to billing notifications: a restored or completed purchase
 * closes the screen, while a reset or price update rebuilds the list. Tapping a row asks
 * BillingManager to purchase that product's SKU.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

public class TvBiblePurchaseActivity extends TvActivity {

    /**
     * Intent extra giving the reason for opening the screen; any value other than MODE_AUDIO or
     * MODE_TEXT makes setReason finish the activity.
     */
    public static final String ARGS_MODE = "mode";
    public static final String MODE_AUDIO = "audio";
    public static final String MODE_TEXT = "text";

    @Nullable
    private RecyclerView recyclerView;
    /**
     * Registered for four billing actions in onCreate and unregistered in onDestroy.
     */
    @Nullable
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_bible_audio_purchase);

        recyclerView = findViewById(R.id.tv_bible_purchase_options_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        localBroadcastReceiver = new LocalBroadcastReceiver();
        // All four filters share one receiver object, so the single unregisterReceiver call in
        // onDestroy removes every registration.
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
                new IntentFilter("BillingProductRestoredNotification"));
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
                new IntentFilter("BillingProductPurchasedNotification"));
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
                new IntentFilter("BillingPurchasesReset"));
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
                new IntentFilter("BillingPricesUpdated"));

        // setReason may call finish, yet onCreate still goes on to add the options, since finish
        // only takes effect after onCreate returns.
        setReason();

        addOptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (localBroadcastReceiver != null) {
            final LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }
    }

    private void setReason() {
        final String mode = getIntent().getStringExtra(ARGS_MODE);
        String reason = null;
        if (mode != null) {
            if (mode.equals(MODE_AUDIO)) {
                reason = getString(R.string.tv_purchase_need_audio);
            } else if (mode.equals(MODE_TEXT)) {
                reason = getString(R.string.tv_purchase_need_audio_for_text);
            }
        }

        if (reason != null) {
            final TextView reasonTextView =
                    findViewById(R.id.tv_bible_purchase_reason_text_view);
            reasonTextView.setText(reason);
        } else {
            // With no reason to show, the screen closes.
            finish();
        }
    }

    private void addOptions() {
        final BillingManager billingManager =
                Managers.get(BillingManager.class);
        // Products follow the resource array's order, and IDs BillingManager does not know are
        // skipped. Each call sets a new adapter. When prices are not loaded, a refresh is
        // requested, and the receiver runs this method again when a BillingPricesUpdated broadcast
        // arrives.
        if (billingManager.arePricesLoaded()) {
            final List<Product> products = new ArrayList<>();
            final String[] productIDs = getResources()
                    .getStringArray(R.array.tv_bible_audio_items);
            for (final String productID : productIDs) {
                final Product product =
                        billingManager.getItem(productID);
                if (product != null) {
                    products.add(product);
                }
            }

            final OptionsAdapter adapter = new OptionsAdapter(this, products);
            adapter.setOnClickListener(this::purchase);

            recyclerView.setAdapter(adapter);
        } else {
            billingManager.refreshPrices(true);
        }
    }

    private void purchase(@NonNull final Product product) {
        final BillingManager billingManager =
                Managers.get(BillingManager.class);
        // Passes this activity along with the product's purchase SKU to the billing manager.
        billingManager.requestPurchase(product.getPurchaseSku(), this);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final String action = intent.getAction();
            // Restore and purchase close the screen, reset and price updates rebuild the list, and
            // any other action is ignored.
            switch (action) {
                case "BillingProductRestoredNotification":
                case "BillingProductPurchasedNotification":
                    finish();
                    break;
                case "BillingPurchasesReset":
                case "BillingPricesUpdated":
                    addOptions();
                    break;
            }
        }
    }

    /**
     * Copies the product list at construction, so later changes to the caller's list do not change
     * what is shown.
     */
    private static class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        public interface OnClickListener {
            void onClick(@NonNull Product product);
        }

        private final List<Product> products;

        private final LayoutInflater inflater;

        private OnClickListener listener;

        public OptionsAdapter(@NonNull final Context context,
                              @NonNull final List<Product> products) {
            this.products = new ArrayList<>(products);
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null listener leaves rows clickable but without effect.
         */
        public void setOnClickListener(@Nullable final OnClickListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                   final int viewType) {
            final View view = inflater.inflate(R.layout.tv_bible_purchase_option_item,
                    parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final OptionViewHolder holder, final int position) {
            final Product product = products.get(position);
            holder.titleTextView.setText(product.getName());
            holder.descriptionTextView.setText(product.getDescription());

            holder.priceTextView.setText(product.getPurchasePrice());

            // The listener field is read at click time, so a listener set after binding still
            // receives clicks.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(product);
                }
            });
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

    }


    /**
     * Holds the title, description and price views of one option row, looked up once when the row
     * is created.
     */
    private static class OptionViewHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        public TextView descriptionTextView;
        public TextView priceTextView;

        public OptionViewHolder(@NonNull final View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.tv_bible_purchase_option_title_text_view);
            descriptionTextView = itemView.findViewById(
                    R.id.tv_bible_purchase_option_description_text_view);
            priceTextView = itemView.findViewById(R.id.tv_bible_purchase_option_price_text_view);
        }
    }

}
