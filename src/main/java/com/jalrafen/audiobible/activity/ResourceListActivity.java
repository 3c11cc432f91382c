/*
 * Lists ExternalResources from ResourceManager. reload rebuilds the list at creation and whenever
 * resources finish loading or the billing state changes. loadResources chooses the query from the
 * filter-type and filter extras, and subclasses can override it (ResourceStoreActivity does). A
 * tap either opens the resource through handleResourceClicked or, in selection mode, passes it to
 * handlePromoItemSelected and closes the screen. getStatus is static so the details screen can
 * label a resource the same way.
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
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of store resources, chosen by a filter: a category, a provider filter ("other", such as a
 * promo code's selection), an author or a type, else all. A tap opens the resource's details; in
 * a selection (hidePricesAndRegisterSelection) prices are hidden and a tap picks the resource.
 */
public class ResourceListActivity extends BaseActivity {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String HIDE_PRICES_AND_REGISTER_SELECTION = "hidePricesAndRegisterSelection";
    public static final String RESOURCE_FILTER_TYPE = "resourceFilterType";
    public static final String RESOURCE_FILTER = "resourceFilter";

    /**
     * Shared by the adapter and the click listener. reload clears and refills it in place.
     */
    private final List<ExternalResource> resources = new ArrayList<>();
    private ResourceAdapter adapter;
    private TextView emptyTextView;
    /**
     * Read once in onCreate. It both hides the status column and changes what a tap does.
     */
    private boolean hidePricesAndRegisterSelection;
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);
        setDisplayHomeAsUpEnabled(true);

        final String title = getIntent().getStringExtra(TITLE);
        // A missing or empty title falls back to the store title.
        setTitle(title != null && !title.isEmpty() ? title : getString(R.string.resource_store_title));
        final String message = getIntent().getStringExtra(MESSAGE);
        if (message != null && !message.isEmpty()) {
            final TextView messageTextView = findViewById(R.id.resource_list_message_text_view);
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
        hidePricesAndRegisterSelection = getIntent().getBooleanExtra(HIDE_PRICES_AND_REGISTER_SELECTION, false);

        emptyTextView = findViewById(R.id.resource_list_empty_text_view);
        adapter = new ResourceAdapter();
        final ListView listView = findViewById(R.id.resource_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, index, id) -> onResourceClicked(resources.get(index)));

        localBroadcastReceiver = new LocalBroadcastReceiver();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Resource loading and four billing events all trigger the same full reload.
        for (String action : new String[] {ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED, BillingManager.BILLING_PRICES_UPDATED,
                BillingManager.BILLING_PRODUCT_PURCHASED, BillingManager.BILLING_PRODUCT_RESTORED, BillingManager.BILLING_PURCHASES_RESET}) {
            localBroadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter(action));
        }

        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so getStatus runs again for each row. Download and ownership changes
        // made while paused then show without querying the list again.
        adapter.notifyDataSetChanged();
    }

    protected void reload() {
        resources.clear();
        final ResourceManager resourceManager = ResourceManager.manager();
        // With no manager, or no provider available, the list stays empty and the empty text
        // shows.
        if (resourceManager != null && resourceManager.isProviderAvailable()) {
            final ExternalResource[] found = loadResources(resourceManager);
            // A null result from the query is treated as no resources.
            if (found != null) {
                resources.addAll(Arrays.asList(found));
            }
        }
        adapter.notifyDataSetChanged();
        emptyTextView.setVisibility(resources.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected ExternalResource[] loadResources(ResourceManager resourceManager) {
        final String filterType = getIntent().getStringExtra(RESOURCE_FILTER_TYPE);
        final String filter = getIntent().getStringExtra(RESOURCE_FILTER);
        // Both extras are needed; if either is missing, all resources are listed.
        if (filterType == null || filter == null) {
            return resourceManager.getAllResources();
        }
        // Any type other than the three named ones, "other" included, is passed to
        // getResourcesForFilter with the filter value as is.
        switch (filterType) {
            case "category":
                return resourceManager.getResourcesForCategory(filter);
            case "author":
                return resourceManager.getResourcesForAuthor(filter);
            case "type":
                return resourceManager.getResourcesForType(filter);
            default:
                return resourceManager.getResourcesForFilter(filter);
        }
    }

    private void onResourceClicked(ExternalResource resource) {
        final ResourceManager resourceManager = ResourceManager.manager();
        // In selection mode a tap hands the resource over and closes the list instead of opening
        // details.
        if (hidePricesAndRegisterSelection) {
            resourceManager.handlePromoItemSelected(resource, this);
            finish();
        } else {
            resourceManager.handleResourceClicked(resource.getId(), this);
        }
    }

    /**
     * Free, Owned or Downloaded, else the price once the store has sent it.
     */
    static String getStatus(Context context, ExternalResource resource) {
        // Checks run in order: downloaded, then free, then owned, then price, so a free resource
        // that is downloaded shows Downloaded. With no product, or a product with no price, the
        // status is an empty string.
        if (resource.getContent() != null && resource.getContent().isDownloaded()) {
            return context.getString(R.string.resource_downloaded);
        }
        if (resource.isFree()) {
            return context.getString(R.string.resource_free);
        }
        final BillingManager billingManager = BillingManager.manager();
        final Product product = billingManager.getItem(resource);
        if (product != null && billingManager.isOwned(product.getId())) {
            return context.getString(R.string.owned);
        }
        return product != null && product.getPurchasePrice() != null ? product.getPurchasePrice() : "";
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action triggers the same full reload; the intent itself is not
            // read.
            reload();
        }
    }

    private class ResourceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return resources.size();
        }

        @Override
        public ExternalResource getItem(int position) {
            return resources.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // All rows share one layout, so any recycled view can be refilled.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.resource_list_item, parent, false);
            final ExternalResource resource = getItem(position);
            ((TextView) view.findViewById(R.id.resource_item_title_text_view)).setText(resource.getName());
            final String author = resource.getAuthor();
            ((TextView) view.findViewById(R.id.resource_item_author_text_view)).setText(
                    author != null && !author.isEmpty() ? getString(R.string.resource_by_author_format, author) : resource.getResourceType());
            final TextView statusTextView = view.findViewById(R.id.resource_item_status_text_view);
            statusTextView.setText(getStatus(ResourceListActivity.this, resource));
            // The status text is still computed in selection mode but kept hidden.
            statusTextView.setVisibility(hidePricesAndRegisterSelection ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
