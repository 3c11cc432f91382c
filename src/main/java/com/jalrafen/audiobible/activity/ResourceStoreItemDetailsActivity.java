/*
 * Shows one resource and a single action button. The resource is found by id, or, with
 * showNowPlaying, is the one last played from this screen. update and onAction run the same checks
 * in the same order: a downloaded resource plays, a free or owned one downloads, anything else is
 * bought. Billing broadcasts and download callbacks both call update to redraw. The downloading
 * flag disables the button and shows the progress bar while downloadResourceContent runs. play
 * stores the resource id in a static field shared by every instance, which showNowPlaying reads.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

/**
 * One store resource: its name, author, description and status, with the one action that fits:
 * buy it, download it (with progress) once it is free or owned, or play downloaded audio or
 * video. With showNowPlaying it shows the resource last played from here.
 */
public class ResourceStoreItemDetailsActivity extends BaseActivity {

    public static final String RESOURCE_ID = "resourceID";
    public static final String SHOW_NOW_PLAYING = "showNowPlaying";

    /**
     * Static, so it outlives this screen within the process. It is null until play runs, and then
     * showNowPlaying finds nothing and the screen closes.
     */
    private static String nowPlayingResourceID;

    private ExternalResource resource;
    private Button actionButton;
    private ProgressBar progressBar;
    private TextView statusTextView;
    private TextView messageTextView;
    private boolean downloading;
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_store_item_details);
        setDisplayHomeAsUpEnabled(true);
        setGAScreenName("Resource Details");

        // With showNowPlaying the RESOURCE_ID extra is ignored.
        final String resourceID = getIntent().getBooleanExtra(SHOW_NOW_PLAYING, false)
                ? nowPlayingResourceID : getIntent().getStringExtra(RESOURCE_ID);
        resource = findResource(resourceID);
        // An id that resolves to no resource closes the screen before any view is filled.
        if (resource == null) {
            finish();
            return;
        }

        setTitle(resource.getName());
        ((TextView) findViewById(R.id.resource_details_title_text_view)).setText(resource.getName());
        final TextView authorTextView = findViewById(R.id.resource_details_author_text_view);
        // Without an author the text view keeps its layout default.
        if (resource.getAuthor() != null && !resource.getAuthor().isEmpty()) {
            authorTextView.setText(getString(R.string.resource_by_author_format, resource.getAuthor()));
        }
        ((TextView) findViewById(R.id.resource_details_description_text_view)).setText(resource.getDescription());
        statusTextView = findViewById(R.id.resource_details_status_text_view);
        messageTextView = findViewById(R.id.resource_details_message_text_view);
        progressBar = findViewById(R.id.resource_details_progress_bar);
        actionButton = findViewById(R.id.resource_details_action_button);
        actionButton.setOnClickListener(v -> onAction());

        localBroadcastReceiver = new LocalBroadcastReceiver();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        for (String action : new String[] {BillingManager.BILLING_PRICES_UPDATED, BillingManager.BILLING_PRODUCT_PURCHASED,
                BillingManager.BILLING_PRODUCT_RESTORED, BillingManager.BILLING_PURCHASES_RESET,
                BillingManager.BILLING_PURCHASE_FAILED, BillingManager.BILLING_PURCHASE_CANCELED}) {
            localBroadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter(action));
        }

        // Only a paid resource needs prices; the update broadcast then redraws the buy label.
        if (!resource.isFree() && !BillingManager.manager().arePricesLoaded()) {
            BillingManager.manager().refreshPrices(false);
        }
        // update runs after registration, so a broadcast that arrives later redraws the screen.
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
    }

    /**
     * Resource ids are matched exactly, then ignoring case (menu actions pass them lower-cased).
     */
    private static ExternalResource findResource(String resourceID) {
        final ResourceManager resourceManager = ResourceManager.manager();
        if (resourceID == null || resourceManager == null || !resourceManager.isProviderAvailable()) {
            return null;
        }
        final ExternalResource found = resourceManager.getResourceFromId(resourceID);
        if (found != null) {
            return found;
        }
        // Fallback scan over every resource; the first id equal ignoring case is returned.
        for (ExternalResource candidate : resourceManager.getAllResources()) {
            if (resourceID.equalsIgnoreCase(candidate.getId())) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isDownloaded() {
        return resource.getContent() != null && resource.getContent().isDownloaded();
    }

    private boolean isAvailable() {
        if (resource.isFree()) {
            return true;
        }
        final BillingManager billingManager = BillingManager.manager();
        final Product product = billingManager.getItem(resource);
        // With no product known for the resource, it counts as unavailable and falls to the buy
        // branch.
        return product != null && billingManager.isOwned(product.getId());
    }

    private boolean isPlayable() {
        return ExternalResource.RESOURCE_TYPE.AUDIO.equals(resource.getResourceType())
                || ExternalResource.RESOURCE_TYPE.VIDEO.equals(resource.getResourceType());
    }

    private void update() {
        statusTextView.setText(ResourceListActivity.getStatus(this, resource));
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // Enabled state and visibility are reset on every call because the branches below change
        // them.
        actionButton.setEnabled(!downloading);
        actionButton.setVisibility(View.VISIBLE);
        if (isDownloaded()) {
            actionButton.setText(R.string.resource_play);
            // A downloaded resource that is neither audio nor video has no action, so the button
            // is hidden.
            actionButton.setVisibility(isPlayable() ? View.VISIBLE : View.GONE);
        } else if (isAvailable()) {
            actionButton.setText(R.string.resource_download);
        } else {
            final Product product = BillingManager.manager().getItem(resource);
            final String price = product != null ? product.getPurchasePrice() : null;
            // With a loaded price the label includes it; otherwise the plain buy text shows.
            actionButton.setText(price != null && !price.isEmpty() ? getString(R.string.resource_buy_format, price) : getString(R.string.resource_buy));
            // With no product to buy, the button stays disabled.
            actionButton.setEnabled(product != null);
        }
    }

    private void onAction() {
        // Same order as update, so the action always matches the label shown.
        if (isDownloaded()) {
            play();
        } else if (isAvailable()) {
            download();
        } else {
            final Product product = BillingManager.manager().getItem(resource);
            if (product != null) {
                // Clears any earlier failure message before starting a new purchase.
                showMessage("");
                BillingManager.manager().requestPurchase(product, product.getPurchaseSku(), this);
            }
        }
    }

    private void download() {
        // Set before update so the button is disabled and the bar shown at once, which blocks a
        // second tap while downloading.
        downloading = true;
        showMessage("");
        progressBar.setProgress(0);
        update();
        ResourceManager.manager().downloadResourceContent(resource, new ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource>() {
            @Override
            public void onStart(ExternalResource result) {
                progressBar.setProgress(0);
            }

            @Override
            public void onProgress(ExternalResource result, float percent) {
                // The reported percent is rounded to the bar's integer progress.
                progressBar.setProgress(Math.round(percent));
            }

            @Override
            public void onSuccess(ExternalResource result) {
                // update then re-checks isDownloaded, so the button turns to play once the content
                // reports it is downloaded.
                downloading = false;
                update();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                downloading = false;
                // The error text is shown, and update enables the download button again for a
                // retry.
                showMessage(getString(R.string.resource_download_failed_format, error));
                update();
            }
        });
    }

    private void play() {
        // Recorded before starting the player, so a later showNowPlaying reopens this resource.
        nowPlayingResourceID = resource.getId();
        final Intent intent = new Intent(this, MediaPlayerActivity.class);
        // The local file path is turned into a file URI for the player.
        final String url = Uri.fromFile(new File(resource.getContent().getLocalFilePath())).toString();
        // Video goes under "videoURL"; every other playable type goes under "audioURL".
        intent.putExtra(ExternalResource.RESOURCE_TYPE.VIDEO.equals(resource.getResourceType()) ? "videoURL" : "audioURL", url);
        intent.putExtra("mediaTitle", resource.getName());
        startActivity(intent);
    }

    private void showMessage(String message) {
        messageTextView.setText(message);
        // message must not be null; callers pass "" to hide the text, and the receiver replaces a
        // null extra with "".
        messageTextView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only failed and canceled purchases carry a message to show; every action then
            // redraws through update.
            if (BillingManager.BILLING_PURCHASE_FAILED.equals(action) || BillingManager.BILLING_PURCHASE_CANCELED.equals(action)) {
                final String message = intent.getStringExtra(BillingManager.BILLING_MESSAGE_FIELD);
                showMessage(message != null ? message : "");
            }
            update();
        }
    }
}
