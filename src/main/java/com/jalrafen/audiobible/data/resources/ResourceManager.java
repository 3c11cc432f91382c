/*
 * Wraps one external resource provider, whose class name comes from the
 * "externalResourceProviderClass" app setting, and exposes its catalogue, links and downloads to
 * the rest of the app. The provider is created lazily by getResourceProvider. initialize then sets
 * it up and registers a local broadcast receiver for billing and foreground/background events.
 * postInitialize asks it to load, and shutdown unregisters the receiver and shuts the provider
 * down. Callbacks from the provider arrive in ProviderEvents. It mirrors each resource into a
 * billing Product and a Bible extension record, and relays loading state to the notifier. The
 * provider reference and the availability flag are the state shared by the lookup methods, the
 * receiver and the callbacks.
 */
package com.jalrafen.audiobible.data.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceListActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the app-wide manager for external resources; its notifier type is
 * ResourceManagerNotifier, created by createNotifier.
 */
public class ResourceManager extends ManagerHelper<ResourceManagerNotifier> implements IManager {
    /**
     * Stays null while the setting is empty or provider creation fails. Each later call to
     * getResourceProvider then tries again.
     */
    private ExternalResourceProvider _resourceProvider;
    /**
     * _bInitialized is set by initialize even when no provider exists. _bProviderAvailable turns
     * true only once a provider object has been created.
     */
    private boolean _bInitialized, _bProviderAvailable;
    /**
     * Kept so shutdown can unregister it. It is null before initialize, when there is no provider,
     * and after shutdown.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Both hooks are empty, so a subclass overrides only the events it cares about. The two
     * constants name those loading and loaded events.
     */
    public abstract static class ResourceManagerEventSync extends EventSync {
        public static final String RESOURCES_LOADING = "resourcesLoading";
        public static final String RESOURCES_LOADED = "resourcesLoaded";

        public void onLoading() {}
        public void onLoaded() {}
    }

    /**
     * Static accessor that fetches this manager's instance from the Managers registry.
     */
    public static ResourceManager manager() {
        return Managers.get(ResourceManager.class);
    }

    /**
     * Guards most provider calls in this class. Without a provider, position lookups return empty
     * results instead of dereferencing null.
     */
    public boolean isProviderAvailable() {
        return _bProviderAvailable;
    }
    @Override
    protected ResourceManagerNotifier createNotifier() {
        return new ResourceManagerNotifier();
    }

    /**
     * Runs once, guarded by isInitialized. The manager is marked initialized even when no provider
     * could be created, so a later call does not retry the setup.
     */
    @Override
    public void initialize() {
        if(!isInitialized()) {
            // This call is what triggers lazy creation of the provider. The provider's own
            // initialize receives the app context and a "providers" storage path.
            if(getResourceProvider() != null) {
                _bProviderAvailable = true;
                StorageManager storageManager = Managers.get(StorageManager.class);
                getResourceProvider().initialize(BibleApplication.getContext(), storageManager.getAbsolutePath("providers"), false);

                // sign up for the global notifications we care about
                _localBroadcastReceiver = new LocalBroadcastReceiver();
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
                // All four actions share one receiver, and onReceive tells them apart by the
                // intent action string.
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
                localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
            }

            _bInitialized = true;
        }
    }
    /**
     * Creates the provider on first use and returns the cached instance afterwards. If creation
     * throws, the error is logged and null is returned. For example, an empty setting yields null
     * with no log entry.
     */
    final ExternalResourceProvider getResourceProvider() {
        if(_resourceProvider == null) {
            try {
                String sProviderClass = AppSettings.getString("externalResourceProviderClass");
                if (sProviderClass != null && sProviderClass.length() > 0) {
                    _resourceProvider = ExternalResourceProvider.createProvider(sProviderClass);
                    // The event sync is attached right after creation, before load runs, so
                    // provider callbacks can reach ProviderEvents.
                    _resourceProvider.setEventSync(new ResourceManager.ProviderEvents());
                    // Whether unpublished content is shown depends on owning the
                    // "show_unpublished" product. The broadcast receiver re-evaluates this after
                    // each purchase or restore.
                    _resourceProvider.setShowUnpublishedContent(BillingManager.manager().isOwned("show_unpublished"));
                    _bProviderAvailable = true;
                }
            } catch(Exception e) {
                getLogger().error("getResourceProvider():" + e.getLocalizedMessage());
            }
        }
        return _resourceProvider;
    }

    @Override
    public boolean isInitialized() {
        return _bInitialized;
    }

    /**
     * Loading is started here rather than in initialize, and only when a provider exists, since
     * getResourceProvider would otherwise return null.
     */
    @Override
    public void postInitialize() {
        if(isProviderAvailable()) {
            getResourceProvider().load();
        }
    }

    @Override
    public void doUpdate() {}

    /**
     * The receiver field is nulled after unregistering, so a second shutdown skips that step.
     */
    @Override
    public void shutdown() {
        // unregister ourselves as a global notification listener
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }
        // shutdown provider
        if(isProviderAvailable()) {
            getResourceProvider().shutdown();
        }
    }

    /**
     * Counts the "ExternalResource" extensions at the position. It returns 0 for a null position,
     * before initialize, or when there is no provider.
     */
    public int getResourceCountPosition(BiblePosition position) {
        if(position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager bibleExtensionManager = BibleExtensionManager.manager();
            return bibleExtensionManager.getSourceExtensionsCountForPosition(null, "ExternalResource", position);
        }
        return 0;
    }
    /**
     * This and the other plain delegating getters below call the provider without a null check, so
     * callers need isProviderAvailable to be true first.
     */
    public Category[] getResourceCategories() {
        return getResourceProvider().getCategories();
    }
    public Map<String, List<Category>> getResourceCategoriesGroupedByType() {
        return getResourceProvider().getCategoriesGroupedByType();
    }
    public String[] getResourceCategoryTypeDisplayOrder(Map<String, List<Category>> groupedCategoryMap) {
        return getResourceProvider().getCategoryTypeDisplayOrder(groupedCategoryMap);
    }
    /**
     * Collects the "itemId" field of every ExternalResource extension at the position and resolves
     * each id through the provider. Ids that don't resolve are dropped, and the rest are sorted.
     * For example, ids a, b, c with b unknown give two sorted resources.
     */
    public ExternalResource[] getResourcesForPosition(BiblePosition position) {
        if(position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager bibleExtensionManager = BibleExtensionManager.manager();
            String[] resourceIDs = bibleExtensionManager.getSourceExtensionsStringFieldForPosition(null, "ExternalResource", "itemId", position);
            List<ExternalResource> resources = new ArrayList<ExternalResource>();
            for(String id : resourceIDs) {
                ExternalResource resource = getResourceProvider().getResourceFromId(id);
                if(resource != null) resources.add(resource);
            }
            return Sort(resources.toArray(new ExternalResource[0]));
        }
        return new ExternalResource[0];
    }
    /**
     * Same lookup as getResourcesForPosition, but the result comes back as a mutable ArrayList
     * sorted with Collections.sort. An empty list is returned when the guard fails.
     */
    public ArrayList<ExternalResource> getResourcesForPosition2(BiblePosition position) {
        if(position != null && isInitialized() && isProviderAvailable()) {
            BibleExtensionManager bibleExtensionManager = BibleExtensionManager.manager();
            String[] resourceIDs = bibleExtensionManager.getSourceExtensionsStringFieldForPosition(null, "ExternalResource", "itemId", position);
            ArrayList<ExternalResource> resources = new ArrayList<ExternalResource>();
            for(String id : resourceIDs) {
                ExternalResource resource = getResourceProvider().getResourceFromId(id);
                if(resource != null) resources.add(resource);
            }
            Collections.sort(resources);
            return resources;
        }
        return new ArrayList<ExternalResource>();
    }
    /**
     * Both category overloads sort whatever the provider returns, so a null result passes through
     * as null.
     */
    public ExternalResource[] getResourcesForCategory(String categoryName) {
        return Sort(getResourceProvider().getResourcesForCategory(categoryName));
    }
    public ExternalResource[] getResourcesForCategory(Category category) {
        return Sort(getResourceProvider().getResourcesForCategory(category));
    }
    /**
     * Sorts the array in place using ExternalResource's natural ordering. Null and empty arrays
     * are returned untouched.
     */
    private ExternalResource[] Sort(ExternalResource[] resources) {
        if(resources != null && resources.length > 0) {
            Arrays.sort(resources);
        }
        return resources;
    }
    public ExternalResource[] getResourcesForAuthor(String authorName) {
        return Sort(getResourceProvider().getResourcesForAuthor(authorName));
    }
    public ExternalResource[]  getResourcesForType(String type) {
        return Sort(getResourceProvider().getResourcesForType(type));
    }
    public ExternalResource[] getAllResources() {
        return Sort(getResourceProvider().getAllResources());
    }
    public ExternalResource getResourceFromId(String id) {
        return getResourceProvider().getResourceFromId(id);
    }

    /**
     * Unlike the other list getters, the provider's filter result is returned unsorted.
     */
    public ExternalResource[] getResourcesForFilter(String filter) {
        return getResourceProvider().getResourcesForFilter(filter);
    }
    /**
     * Fails with code -2 straight away when the content or its download link is missing. Otherwise
     * resolution of the real URL goes through _getLink.
     */
    public void getDownloadLink(final Product item, final ExternalResource resource, final CallbackWithResult<String> downloadCallback) {
        if(resource.getContent() != null && !resource.getContent().getDownloadLink().isEmpty()) {
            _getLink(item, resource, resource.getContent().getDownloadLink(), downloadCallback);
        }
        else {
            handleCallbackError(downloadCallback, -2, "Missing resource link.");
        }
    }
    /**
     * Same as getDownloadLink but uses the content's streaming link. A missing content or empty
     * link again gives -2.
     */
    public void getStreamingLink(final Product item, final ExternalResource resource, final CallbackWithResult<String> downloadCallback) {
        if(resource.getContent() != null && !resource.getContent().getStreamingLink().isEmpty()) {
            _getLink(item, resource, resource.getContent().getStreamingLink(), downloadCallback);
        }
        else {
            handleCallbackError(downloadCallback, -2, "Missing resource link.");
        }
    }

    /**
     * Hands the work to doWork. The provider turns the stored link into a usable URL for the given
     * product. A null URL gives -2 "Unknown error", and a ResourceProviderException gives -1 with
     * its message.
     */
    private void _getLink(Product item, ExternalResource resource, String sLink, CallbackWithResult<String> downloadCallback) {
        doWork(()->{
            try {
                String downloadLink = getResourceProvider().getResourceUrl(item, resource, sLink);
                if(downloadLink != null) {
                    handleCallbackWithResult(downloadCallback, downloadLink);
                }
                else {
                    handleCallbackError(downloadCallback, -2, "Unknown error");
                }
            } catch(ExternalResourceProvider.ResourceProviderException e) {
                handleCallbackError(downloadCallback, -1, e.getMessage());
            }
        });
    }

    /**
     * The checks run in order, each with its own error code: 1000 for no network, 10 for too
     * little space, then any link error passed through. After that, 700 means the provider failed
     * to open the stream, 900 means any failure while writing or copying, and 2 means the temp
     * file is gone.
     */
    public void downloadResourceContent(final ExternalResource resource, CallbackWithProgressAndResult<ExternalResource> downloadCallback) {
        if(!NetworkUtils.isConnected()) {
            handleCallbackError(downloadCallback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            return;
        }
        StorageManager storageManager = Managers.get(StorageManager.class);
        // The comparison uses <=, so a download exactly as large as the free space is refused. For
        // example, 500 bytes free and a size of 500 reports error 10.
        if(storageManager.getAvailableSpace() <= resource.getContent().getSize()) {
            handleCallbackError(downloadCallback, 10, BibleApplication.getContext().getString(R.string.not_enough_storage_space_to_download));
            return;
        }
        doWork(()->{
            // The product may be null when billing has no entry for this resource. It is passed on
            // to the provider as is.
            Product item = Managers.get(BillingManager.class).getItem(resource);
            // getDownloadLink itself dispatches through doWork, so onSuccess runs from that nested
            // work item.
            getDownloadLink(item, resource, new CallbackWithResult<String>() {
                @Override
                public void onSuccess(String downloadLink) {
                    try {
                        LoginManager loginManager = Managers.get(LoginManager.class);
                        // The stream request carries the login manager's default parameters. If it
                        // fails, the exception skips the inner try and is reported as 700.
                        BufferedInputStream inputStream = getResourceProvider().getResourceContentStream(downloadLink, resource, item, loginManager.getDefaultParameters());
                        BufferedOutputStream outStream = null;
                        try {
                            // Create a temp file in the download folder.
                            File tempFile = File.createTempFile(Integer.toString(resource.getContent().getLocalFilePath().hashCode()), ".tmp", new File(resource.getLocalFolder()));
                            handleCallbackProgressStart(downloadCallback, resource);
                            // Progress is the running byte count over the size from the content
                            // metadata, times 100. For example, 32768 of 131072 bytes gives 25.0.
                            int nFileSize = resource.getContent().getSize();
                            final int bufferSize = 64 * 1024;
                            byte[] buffer = new byte[bufferSize];
                            // Write the resource to our temp file.
                            FileOutputStream fileOutStream = new FileOutputStream(tempFile);
                            outStream = new BufferedOutputStream(fileOutStream);
                            int count = 0;
                            float nProgress;
                            int nBytesRead;
                            // read returns -1 at end of stream. Zero-byte reads are skipped, so no
                            // progress is reported for them.
                            while ((nBytesRead = inputStream.read(buffer)) >= 0) {
                                if(nBytesRead > 0) {
                                    outStream.write(buffer, 0, nBytesRead);
                                    count += nBytesRead;
                                    nProgress = (float)count / (float)nFileSize * 100f;
                                    handleCallbackWithProgress(downloadCallback, resource, nProgress);
                                }
                            }
                            // Make sure temp file written to disk.
                            FileDescriptor fd = fileOutStream.getFD();
                            outStream.flush();
                            fd.sync();
                            outStream.close();
                            // Copy the temp file over the resource in our download folder.
                            if (tempFile.exists() == true) {
                                FileUtils.copy(tempFile.getAbsolutePath(), resource.getContent().getLocalFilePath());
                                tempFile.delete();
                                handleCallbackWithResult(downloadCallback, resource);
                                // Tracking Event -- Resource Downloaded
                                AnalyticsTracker.Tracker().sendEventWithCategory("media","downloaded", resource.getName(), 0L);
                            } else
                                handleCallbackError(downloadCallback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                        } catch (Exception e) {
                            // Any exception from temp file creation, writing, copying or tracking
                            // ends up here as 900. The finally block then closes both streams and
                            // ignores errors from closing.
                            handleCallbackError(downloadCallback, 900, e.getMessage());
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (Exception ignored) {}
                            }
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception ignored) {}
                            }
                        }
                    } catch(ExternalResourceProvider.ResourceProviderException e) {
                        handleCallbackError(downloadCallback, 700, e.getMessage());
                    }
                }
                @Override
                public void onError(int nErrorCode, String sMessage) {
                    // Link failures are forwarded with their original code, -1 or -2, and message.
                    handleCallbackError(downloadCallback, nErrorCode, sMessage);
                }
            });

        });
    }

    /**
     * Matches the extension's subtype against "ExternalResource" case-insensitively. A null
     * extension gives false.
     */
    public boolean handlesBibleExtension(BibleExtension sourceExtension) {
        return (sourceExtension != null && sourceExtension.get_subType().equalsIgnoreCase("ExternalResource"));
    }
    /**
     * An id the provider doesn't know is ignored silently. Otherwise the details screen opens with
     * the id in the "resourceID" extra.
     */
    public void handleResourceClicked(String resourceID, Context ctx) {
        ExternalResource resource = getResourceProvider().getResourceFromId(resourceID);
        if(resource != null) {
            Intent intent = new Intent(ctx, ResourceStoreItemDetailsActivity.class);
            intent.putExtra("resourceID", resource.getId());
            ctx.startActivity(intent);
        }
    }
    /**
     * Unlike the catalogue getters, this method and the two after it check for a missing provider
     * and then do nothing.
     */
    public void handlePromoCodeEntry(String promoCode, Context ctx) {
        if(getResourceProvider() != null) {
            getResourceProvider().handlePromoCodeEntry(promoCode, ctx);
        }
    }
    public void handlePromoItemSelected(ExternalResource promoResource, Context ctx) {
        if(getResourceProvider() != null) {
            getResourceProvider().handleUserSelectedPromoItem(promoResource, ctx);
        }
    }
    /**
     * Returns the provider's result, or null when there is no provider or the provider throws. The
     * exception is logged.
     */
    public JSONObject addCustomDataToPurchaseNotification(String sku, JSONObject purchaseNotice) {
        if(getResourceProvider() != null) {
            try {
                return getResourceProvider().addCustomDataToPurchaseNotification(sku, purchaseNotice);
            }
            catch(Exception e) {
                getLogger().error("Error trying to add custom data to purchase notification: " + e.getMessage());
            }
        }
        return null;
    }

    // ****************************
    // Nested Classes
    // ****
    private class ProviderEvents extends ExternalResourceProvider.ExternalResourceProviderEvents {
        /**
         * The callbacks in ProviderEvents translate provider events into logging, notifier,
         * billing and Bible extension actions. This one and onProviderError only log.
         */
        @Override
        public void onProviderInitialized(ExternalResourceProvider provider) {
            getLogger().info(provider.getName() + " initialized.");
        }
        @Override
        public void onProviderError(ExternalResourceProvider provider, String sError) {
            getLogger().info(sError);
        }
        /**
         * Tells listeners through the notifier that resource content is being loaded.
         */
        @Override
        public void onProviderLoadingContent(ExternalResourceProvider provider) {
            getLogger().info("loading content for " + provider.getName());
            // Notify listeners that resources are loading.
            getNotifier().notifyResourcesLoading();
        }
        /**
         * Prices are refreshed before listeners are told that resources are loaded.
         */
        @Override
        public void onProviderContentLoaded(ExternalResourceProvider provider) {
            getLogger().info("content loaded for " + provider.getName());

            // Refresh prices.
            BillingManager.manager().refreshPrices(false);

            // Notify others we're good to go.
            getNotifier().notifyResourcesLoaded();
        }

        /**
         * Reuses the billing product for the resource if one exists, otherwise builds a new one.
         * Either way its fields are overwritten from the resource. Only a newly built product is
         * registered, and the Bible extension is registered only for a new record, so repeat
         * reports of the same resource don't register it twice.
         */
        @Override
        public void onProviderResourceAvailable(ExternalResourceProvider provider, ExternalResource resource, boolean bNewRecord) {
            BillingManager billingManager = BillingManager.manager();
            Product item = billingManager.getItem(resource);
            boolean inBilling = (item != null);
            if(!inBilling) {
                item = new Product();
            }

            item.setFree(resource.isFree());
            item.setName(resource.getName());
            item.setDescription(resource.getDescription());
            item.setId(resource.getId());
            item.setPurchaseSku(resource.getPurchaseSku());
            item.setRentalSku(resource.getRentalSku());
            item.setIsExternalResource(true);
            item.setRentable(resource.isRentable());
            item.setRentalPeriodDays(resource.getRentalPeriodDays());
            item.setRentalWatchPeriodHours(resource.getRentalWatchPeriodHours());
            item.setRentalSku(resource.getRentalSku());
            item.setPurchaseSku(resource.getPurchaseSku());
            item.setIncludedItems(resource.getSubResources());

            if(!inBilling) {
                // registers the product object with the BillingManager for sku'd purchases
                billingManager.registerProduct(item);
            }
            if(bNewRecord) {
                // register the resource as a Bible extension
                BibleExtensionManager extensionManager = BibleExtensionManager.manager();
                extensionManager.registerExternalResource(resource);
            }
        }

        /**
         * Opens the resource list screen for a selection. The filter name becomes the title, the
         * instructions become the message, and the selection name becomes the "resourceFilter"
         * extra with the fixed type "other".
         */
        @Override
        public void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider provider, Context ctx, String selectionName, String resourceFilterName, String instructionsTitle, boolean bHidePricesAndRegisterSelection) {
            Intent intent = new Intent(ctx, ResourceListActivity.class);
            intent.putExtra("title", resourceFilterName);
            intent.putExtra("message", instructionsTitle);
            intent.putExtra("hidePricesAndRegisterSelection", bHidePricesAndRegisterSelection);
            intent.putExtra("resourceFilterType", "other");
            intent.putExtra("resourceFilter", selectionName);
            ctx.startActivity(intent);
        }
        /**
         * Marks the sku as purchased on the given platform, passing an empty string and true as
         * the remaining arguments.
         */
        @Override
        public void onProviderSetItemPurchased(ExternalResourceProvider provider, String sku, String purchasePlatform) {
            BillingManager.manager().setProductPurchased(sku, purchasePlatform, "", true);
        }
        /**
         * When billing has no product for the resource, a temporary one is built from the resource
         * and filled with any stored purchase data. It is not registered. The return value tells
         * the provider whether the user owns the resource.
         */
        @Override
        public boolean onProviderDiscontinuedResource(ExternalResourceProvider provider, ExternalResource resource) {
            // Make sure the purchase information for this resource has been loaded.
            BillingManager billingManager = BillingManager.manager();
            Product item = billingManager.getItem(resource);
            if(item == null) {
                item = new Product();
                item.setName(resource.getName());
                item.setDescription(resource.getDescription());
                item.setId(resource.getId());
                item.setRentalSku(resource.getRentalSku());
                item.setPurchaseSku(resource.getPurchaseSku());
                item.setIsExternalResource(true);
                // Get any purchase data we might have already on this resource.
                billingManager.loadPurchaseData(item);
            }
            // Return true if we own this resource.
            return item.isOwned();
        }

        /**
         * Asks the login manager for the app content list for the tag and hands a successful
         * result to the provider. Errors are swallowed, so the provider gets no reply on failure.
         */
        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItemList(final ExternalResourceProvider provider, String szSelectedTag, Class<T> appContentClass) {
            LoginManager loginManager = Managers.get(LoginManager.class);
            loginManager.getAppContentList(szSelectedTag, null, new CallbackWithResult<List<T>>() {
                @Override
                public void onSuccess(final List<T> list) {
                    provider.availableAppContentItems(list);
                }
                @Override
                public void onError(int nErrorCode, String sMsg) {}
            });
        }

        /**
         * Fetches the item's content from the login manager and passes it straight back to the
         * provider in the same call.
         */
        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItem(ExternalResourceProvider provider, T item) {
            provider.appContentDownloaded(item, LoginManager.manager().getAppContentItem(item, null));
        }

        /**
         * Looks the product up by sku and creates one if it is missing. Unlike
         * onProviderResourceAvailable, registerProduct is called whether the product is new or
         * already known.
         */
        @Override
        public void onProviderRegisterPurchasableProduct(String title, String desc, String sku, String imageUrl, boolean bShowInBiblePurchaseActivity) {
            BillingManager billingManager = BillingManager.manager();
            Product item = billingManager.getItem(sku);
            if(item == null) {
                item = new Product();
            }
            item.setName(title);
            item.setDescription(desc);
            item.setId(sku);
            item.setIsExternalResource(true);
            item.setShowInBiblePurchaseActivity(bShowInBiblePurchaseActivity);
            billingManager.registerProduct(item);
        }
        /**
         * Passes the source id and the package-deletion flag straight to the Bible extension
         * manager.
         */
        @Override
        public void onProviderDeleteSourceRecords(ExternalResourceProvider provider, String sourceID, boolean bDeleteFSCPackages) {
            BibleExtensionManager bibleExtensionManager = BibleExtensionManager.manager();
            bibleExtensionManager.deleteSourceRecords(sourceID, bDeleteFSCPackages);
        }
    }

    /**
     * Receives the four local broadcasts registered in initialize. Each action is acted on only
     * while a provider is available.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Product billingProduct;
            String sProductName;
            String sAction = intent.getAction();
            // Only the four registered action names can arrive here, so every case is covered and
            // nothing else falls through.
            switch(sAction) {
                case "BillingProductPurchasedNotification":
                case "BillingProductRestoredNotification":
                    if(isProviderAvailable()) {
                        // The purchased or restored product and its sku are handed to the
                        // provider. The unpublished-content flag is then re-read, since the
                        // purchase may be "show_unpublished" itself.
                        billingProduct = intent.getParcelableExtra("BillingProductField");
                        sProductName = intent.getStringExtra("BillingProductSku");
                        getResourceProvider().itemPurchased(billingProduct, sProductName);
                        _resourceProvider.setShowUnpublishedContent(BillingManager.manager().isOwned("show_unpublished"));
                    }
                    break;
                // Foreground and background transitions are forwarded to the provider unchanged.
                case "enteredForeground":
                    if(isProviderAvailable()) {
                        getResourceProvider().applicationEnteredForeground();
                    }
                    break;
                case "enteredBackground":
                    if(isProviderAvailable()) {
                        getResourceProvider().applicationEnteredBackground();
                    }
                    break;
            }
        }
    }
}
