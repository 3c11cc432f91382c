package com.jalrafen.audiobible.data.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's products and what the user owns of them. Products come from the package data, the
 * resource store and the on-demand catalog; ownership from the store (purchases and restores), the
 * login server's registered items and the saved purchase info. Every change is announced with a
 * local broadcast, and the rules that gate text, audio and study material live here.
 */
public class BillingManager implements IManager
{
    public static final String BILLING_PRICES_UPDATED = "BillingPricesUpdated";
    public static final String BILLING_PRODUCT_PURCHASED = "BillingProductPurchasedNotification";
    public static final String BILLING_PRODUCT_RESTORED = "BillingProductRestoredNotification";
    public static final String BILLING_ALL_PRODUCTS_RESTORED = "BillingAllProductsRestoredNotification";
    public static final String BILLING_PURCHASES_RESET = "BillingPurchasesReset";
    public static final String BILLING_PURCHASE_FAILED = "BillingPurchaseFailedNotification";
    public static final String BILLING_PURCHASE_CANCELED = "BillingPurchaseCanceledNotification";
    public static final String BILLING_PRODUCT_FIELD = "BillingProductField";
    public static final String BILLING_PRODUCT_SKU = "BillingProductSku";
    public static final String BILLING_MESSAGE_FIELD = "BillingMessage";

    private static final String PURCHASES_PREFS = "billing_purchases";

    private final Logger _logger = LoggerFactory.getLogger(BillingManager.class);
    private final Map<String, Product> _products = new LinkedHashMap<>();
    private final PackageData _packageData = new PackageData();
    private BaseStore _store;
    private LoginEvents _loginEvents;
    private boolean _initialized;
    private volatile boolean _pricesLoaded;
    private volatile boolean _productsAdded;

    public static BillingManager manager()
    {
        return Managers.get(BillingManager.class);
    }

    // IManager

    @Override
    public boolean isInitialized()
    {
        return _initialized;
    }

    /**
     * Registers the package data's products and creates the store named by the "storeClass"
     * setting. Without a store, purchases fail and nothing is restored from a store.
     */
    @Override
    public void initialize()
    {
        if (_initialized) {
            return;
        }
        _packageData.load(false);
        for (Product product : _packageData.getProducts()) {
            registerProduct(product);
        }

        String storeClass = AppSettings.getString(AppSettings.STORE_CLASS);
        if (!storeClass.isEmpty()) {
            _store = BaseStore.createStore(storeClass);
        }
        if (_store != null) {
            _store.setContext(BibleApplication.getContext());
            _store.setStoreKey(AppSettings.getString(AppSettings.PUBLIC_KEY));
            _store.setAppID(AppSettings.getString(AppSettings.APP_ID));
            _store.setEventSync(new StoreEvents());
            _store.setEnabled(true);
        }
        else {
            _logger.error("No store could be created from '" + storeClass + "'.");
        }
        _initialized = true;
    }

    @Override
    public void postInitialize()
    {
        LoginManager loginManager = LoginManager.manager();
        if (loginManager != null && _loginEvents == null) {
            _loginEvents = new LoginEvents();
            loginManager.addEventSync(_loginEvents);
        }
        restorePurchases(false);
        refreshPrices(false);
    }

    @Override
    public void doUpdate()
    {
    }

    @Override
    public void shutdown()
    {
        LoginManager loginManager = LoginManager.manager();
        if (loginManager != null && _loginEvents != null) {
            loginManager.removeEventSync(_loginEvents);
        }
        _loginEvents = null;
        if (_store != null) {
            _store.setEventSync(null);
        }
    }

    // Products

    /**
     * Adds the product (keyed by its id, else its purchase SKU) with any purchase info saved for
     * it. A product registered again under the same key replaces the earlier one.
     */
    public void registerProduct(Product product)
    {
        String key = keyOf(product);
        if (key.isEmpty()) {
            return;
        }
        loadPurchaseData(product);
        synchronized (_products) {
            _products.put(key, product);
        }
        _productsAdded = true;
    }

    /**
     * The product whose id, purchase SKU or rental SKU is the given one, ignoring case; null when
     * there is none.
     */
    public Product getItem(String productId)
    {
        if (productId == null || productId.isEmpty()) {
            return null;
        }
        synchronized (_products) {
            Product product = _products.get(productId.toLowerCase(Locale.US));
            if (product != null) {
                return product;
            }
            for (Product candidate : _products.values()) {
                if (productId.equalsIgnoreCase(candidate.getPurchaseSku()) || productId.equalsIgnoreCase(candidate.getRentalSku())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The product of a store resource: by its purchase SKU, its rental SKU, then its id.
     */
    public Product getItem(ExternalResource resource)
    {
        if (resource == null) {
            return null;
        }
        Product product = getItem(resource.getPurchaseSku());
        if (product == null) {
            product = getItem(resource.getRentalSku());
        }
        if (product == null) {
            product = getItem(resource.getId());
        }
        return product;
    }

    public List<Product> getProducts()
    {
        synchronized (_products) {
            return new ArrayList<>(_products.values());
        }
    }

    /**
     * The SKU the store sells a package or product under: the package data's store id, else the
     * product's purchase SKU, else the given id itself.
     */
    public String getStoreId(String sku)
    {
        String storeId = _packageData.getStoreIDFromPackageID(sku);
        if (storeId != null && !storeId.isEmpty()) {
            return storeId;
        }
        Product product = getItem(sku);
        if (product != null && product.getPurchaseSku() != null && !product.getPurchaseSku().isEmpty()) {
            return product.getPurchaseSku();
        }
        return sku;
    }

    /**
     * The store's name as the app's servers know it: the "storeName" setting, else the store's own.
     */
    public String getStoreName()
    {
        String name = AppSettings.getString(AppSettings.STORE_NAME);
        if (name.isEmpty() && _store != null) {
            name = _store.getStoreName();
        }
        return name;
    }

    // Ownership rules

    /**
     * True for a free product, an owned one, an active rental or subscription, and for an item
     * that an owned bundle includes. An unknown SKU is not owned.
     */
    public boolean isOwned(String sku)
    {
        if (sku == null || sku.isEmpty()) {
            return false;
        }
        Product product = getItem(sku);
        if (product != null && hasAccess(product)) {
            return true;
        }
        return findOwningBundle(sku, product) != null;
    }

    private boolean hasAccess(Product product)
    {
        if (product.isFree()) {
            return true;
        }
        if (product.isSubscription()) {
            return product.isOwned() && !product.isExpired();
        }
        if (product.isOwned()) {
            return true;
        }
        return product.isRented() && !product.isRentalExpired();
    }

    private Product findOwningBundle(String sku, Product product)
    {
        for (Product bundle : getProducts()) {
            if (bundle == product || !hasAccess(bundle)) {
                continue;
            }
            for (String included : bundle.getIncludedItems()) {
                if (included.equalsIgnoreCase(sku) || (product != null && included.equalsIgnoreCase(product.getId()))) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * The product that lets the user have productID: the owned product itself or an owned bundle
     * that includes it; else the product registered for it, owned or not; null when unknown.
     */
    public Product getAuthorizingProduct(String productID)
    {
        Product product = getItem(productID);
        if (product != null && hasAccess(product)) {
            return product;
        }
        Product bundle = findOwningBundle(productID, product);
        return bundle != null ? bundle : product;
    }

    /**
     * A position is free when its book is one of the "freeBooks" setting.
     */
    public boolean isFree(BiblePosition position)
    {
        if (position == null) {
            return false;
        }
        for (int book : AppSettings.getIntArray(AppSettings.FREE_BOOKS)) {
            if (book == position.book) {
                return true;
            }
        }
        return false;
    }

    /**
     * A current Bible that requires a licence opens only with it, even in the free books (the
     * "freeBooks" setting names book indexes, which every Bible has). Otherwise text outside the
     * free books needs a signed-in user when the "allowTextIfLoggedIn" setting is on.
     */
    public boolean canJumpToBiblePosition(BiblePosition position)
    {
        if (position == null) {
            return false;
        }
        Library library = Library.manager();
        Bible bible = library != null ? library.getCurrentBible() : null;
        if (bible != null && bible.requiresLicense()) {
            return bible.hasLicense();
        }
        if (isFree(position)) {
            return true;
        }
        if (AppSettings.getBoolean(AppSettings.ALLOW_TEXT_IF_LOGGED_IN)) {
            LoginManager loginManager = LoginManager.manager();
            return loginManager != null && loginManager.isLoggedIn();
        }
        return true;
    }

    public boolean canDisplayStudyText(BiblePosition position)
    {
        return canJumpToBiblePosition(position);
    }

    /**
     * True when the position's study text may be shown; otherwise the purchase screen opens for
     * the position (and the SKU, when given) and the answer is false.
     */
    public boolean checkStudyAllowed(Activity activity, BiblePosition position, String sku)
    {
        if (position != null && canDisplayStudyText(position)) {
            return true;
        }
        showPurchaseScreen(activity, position, sku);
        return false;
    }

    /**
     * True when the audio is owned; otherwise the purchase screen opens for it and the answer is
     * false.
     */
    public boolean checkAudioOwned(Context context, String audioID)
    {
        if (isOwned(audioID)) {
            return true;
        }
        showPurchaseScreen(context, null, audioID);
        return false;
    }

    private void showPurchaseScreen(Context context, BiblePosition position, String sku)
    {
        Intent intent = new Intent(context, PurchaseActivity.class);
        if (position != null) {
            intent.putExtra(PurchaseActivity.BIBLE_POSITION, position);
        }
        if (sku != null) {
            intent.putExtra(PurchaseActivity.SKU, sku);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Store actions

    /**
     * Buys the product with the given id or SKU; an unknown one is asked of the store as it is.
     */
    public void requestPurchase(String sku, Activity activity)
    {
        Product product = getItem(sku);
        String storeSku = getStoreId(sku);
        if (product == null) {
            product = new Product();
            product.setId(sku);
            product.setPurchaseSku(storeSku);
        }
        else if (sku.equalsIgnoreCase(product.getRentalSku())) {
            storeSku = product.getRentalSku();
        }
        requestPurchase(product, storeSku, activity);
    }

    /**
     * Starts the store's purchase flow for the SKU (the product's purchase or rental SKU). The
     * outcome arrives as a purchased, canceled or failed broadcast.
     */
    public void requestPurchase(Product product, String sku, Context context)
    {
        if (_store == null || !_store.isEnabled()) {
            broadcastOutcome(BILLING_PURCHASE_FAILED, product, sku, BibleApplication.getContext().getString(R.string.billing_store_unavailable));
            return;
        }
        _store.requestPurchase(product, sku, context);
    }

    /**
     * Restores the store's purchases (automatically only once per install, unless forced) and,
     * for a signed-in user, the purchases the login server has on record.
     */
    public void restorePurchases(boolean bForced)
    {
        if (_store != null && _store.isEnabled()) {
            _store.restoreTransactions(bForced);
        }
        LoginManager loginManager = LoginManager.manager();
        if (loginManager != null && loginManager.isLoggedIn()) {
            try {
                loginManager.getRegisteredAppItems(null);
            }
            catch (UserNotLoggedInException e) {
                _logger.info("restorePurchases: the user is no longer logged in.");
            }
        }
    }

    /**
     * Asks the store for the prices of the products that have none yet, or with bForce of every
     * product that is not free.
     */
    public void refreshPrices(boolean bForce)
    {
        if (_store == null) {
            return;
        }
        List<String> skus = new ArrayList<>();
        for (Product product : getProducts()) {
            if (product.isFree()) {
                continue;
            }
            if (bForce || isEmpty(product.getPurchasePrice())) {
                addSku(skus, product.getPurchaseSku());
            }
            if (bForce || isEmpty(product.getRentalPrice())) {
                addSku(skus, product.getRentalSku());
            }
        }
        if (!skus.isEmpty()) {
            _store.refreshPrices(skus);
        }
    }

    private static boolean isEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    private static void addSku(List<String> skus, String sku)
    {
        if (sku != null && !sku.isEmpty() && !skus.contains(sku)) {
            skus.add(sku);
        }
    }

    public boolean arePricesLoaded()
    {
        return _pricesLoaded;
    }

    /**
     * Marks the SKU's product owned (a new product is made for an unknown SKU) with the receipt
     * and download token when given, announces the purchase and, with bRegister, registers it
     * with the login server, whose reply carries the download tokens.
     */
    public void setProductPurchased(String sku, String receipt, String downloadToken, boolean bRegister)
    {
        Product product = getItem(sku);
        if (product == null) {
            product = new Product();
            product.setId(sku);
            product.setPurchaseSku(sku);
            registerProduct(product);
        }
        product.setOwned(true);
        if (receipt != null && !receipt.isEmpty()) {
            product.setReceipt(receipt);
        }
        if (downloadToken != null && !downloadToken.isEmpty()) {
            product.setDownloadToken(downloadToken);
        }
        savePurchaseInfo(product);
        broadcastProduct(BILLING_PRODUCT_PURCHASED, product, sku);
        if (bRegister) {
            registerWithServer(product, sku);
        }
    }

    // Saved purchase info

    public void savePurchaseInfo(Product product)
    {
        String key = keyOf(product);
        if (key.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("owned", product.isOwned());
            json.put("receipt", product.getReceipt());
            json.put("downloadToken", product.getDownloadToken());
            json.put("boughtFromAppStore", product.wasBoughtFromAppStore());
            json.put("subscription", product.isSubscription());
            json.put("expirationMS", product.getExpirationMS());
            json.put("rented", product.isRented());
            json.put("rentalDateMS", product.getRentalDateMS());
            json.put("rentalStartedMS", product.getRentalStartedMS());
            getPurchasePrefs().edit().putString(key, json.toString()).apply();
        }
        catch (JSONException e) {
            _logger.error("savePurchaseInfo", e);
        }
    }

    /**
     * Applies the purchase info saved for the product, if any.
     */
    public void loadPurchaseData(Product product)
    {
        String saved = getPurchasePrefs().getString(keyOf(product), null);
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            product.setOwned(json.optBoolean("owned"));
            product.setReceipt(json.optString("receipt"));
            product.setDownloadToken(json.optString("downloadToken"));
            product.setBoughtFromAppStore(json.optBoolean("boughtFromAppStore"));
            product.setSubscription(json.optBoolean("subscription") || product.isSubscription());
            product.setExpirationMS(json.optLong("expirationMS"));
            product.setRented(json.optBoolean("rented"));
            product.setRentalDateMS(json.optLong("rentalDateMS"));
            product.setRentalStartedMS(json.optLong("rentalStartedMS"));
        }
        catch (JSONException e) {
            _logger.error("loadPurchaseData", e);
        }
    }

    private SharedPreferences getPurchasePrefs()
    {
        return BibleApplication.getContext().getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE);
    }

    private static String keyOf(Product product)
    {
        String key = product.getId();
        if (key == null || key.isEmpty()) {
            key = product.getPurchaseSku();
        }
        return key == null ? "" : key.toLowerCase(Locale.US);
    }

    // Server registration

    private void registerWithServer(final Product product, String sku)
    {
        LoginManager loginManager = LoginManager.manager();
        if (loginManager == null) {
            return;
        }
        try {
            loginManager.registerAppItem(product, sku, new ManagerHelper.CallbackWithResult<List<RegisteredItem>>()
            {
                @Override
                public void onSuccess(List<RegisteredItem> items)
                {
                    applyRegisteredItems(items);
                }

                @Override
                public void onError(int nErrorCode, String error)
                {
                    _logger.warn("Registering " + product.getId() + " failed: " + nErrorCode + " " + error);
                }
            });
        }
        catch (UserNotLoggedInException e) {
            _logger.info("registerWithServer: not logged in.");
        }
    }

    /**
     * Takes ownership, rentals, expiry, receipts and download tokens from the login server's
     * records. Records of unknown SKUs are skipped.
     */
    private void applyRegisteredItems(List<RegisteredItem> items)
    {
        if (items == null) {
            return;
        }
        for (RegisteredItem item : items) {
            Product product = getItem(item.sku);
            if (product == null) {
                continue;
            }
            if (item.rented) {
                product.setRented(true);
                product.setRentalDateMS(item.rentedDateMS);
                product.setRentalStartedMS(item.rentalStartedMS);
                if (item.rentalPeriodDays > 0) {
                    product.setRentalPeriodDays((int) item.rentalPeriodDays);
                }
                if (item.rentalWatchHours > 0) {
                    product.setRentalWatchPeriodHours((int) item.rentalWatchHours);
                }
            }
            else {
                product.setOwned(true);
            }
            if (item.expirationMS > 0) {
                product.setExpirationMS(item.expirationMS);
            }
            if (item.receipt != null && !item.receipt.isEmpty()) {
                product.setReceipt(item.receipt);
            }
            if (item.downloadToken != null && !item.downloadToken.isEmpty()) {
                product.setDownloadToken(item.downloadToken);
            }
            savePurchaseInfo(product);
            broadcastProduct(BILLING_PRODUCT_RESTORED, product, item.sku);
        }
    }

    /**
     * On logout the purchases that came from the account (not from this device's store) are
     * dropped.
     */
    private void resetAccountPurchases()
    {
        for (Product product : getProducts()) {
            if (!product.wasBoughtFromAppStore() && (product.isOwned() || product.isRented())) {
                product.setOwned(false);
                product.setRented(false);
                product.setDownloadToken("");
                product.setReceipt("");
                savePurchaseInfo(product);
            }
        }
        sendBroadcast(new Intent(BILLING_PURCHASES_RESET));
    }

    // Broadcasts

    private void broadcastProduct(String action, Product product, String sku)
    {
        Intent intent = new Intent(action);
        intent.putExtra(BILLING_PRODUCT_FIELD, product);
        intent.putExtra(BILLING_PRODUCT_SKU, sku);
        sendBroadcast(intent);
    }

    private void broadcastOutcome(String action, Product product, String sku, String message)
    {
        Intent intent = new Intent(action);
        if (product != null) {
            intent.putExtra(BILLING_PRODUCT_FIELD, product);
        }
        intent.putExtra(BILLING_PRODUCT_SKU, sku);
        intent.putExtra(BILLING_MESSAGE_FIELD, message);
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * The registered product for a product the store reports, which may be a copy sent through a
     * parcel: by its id, else by the reported SKU.
     */
    private Product registeredFor(Product product, String sku)
    {
        Product registered = product != null ? getItem(product.getId()) : null;
        if (registered == null) {
            registered = getItem(sku);
        }
        if (registered == null && product != null) {
            registerProduct(product);
            registered = product;
        }
        return registered;
    }

    private class StoreEvents extends BaseStore.StoreEvents
    {
        @Override
        public void onStoreInitialized()
        {
            _logger.info("Store initialized.");
        }

        /**
         * The second argument is the SKU that was bought: the rental SKU marks a rental.
         */
        @Override
        public void onProductPurchased(Product product, String sku)
        {
            Product registered = registeredFor(product, sku);
            if (registered == null) {
                return;
            }
            if (sku != null && sku.equalsIgnoreCase(registered.getRentalSku()) && product.isRented()) {
                registered.setRented(true);
                registered.setRentalDateMS(product.getRentalDateMS());
                registered.setRentalStartedMS(product.getRentalStartedMS());
            }
            else {
                registered.setOwned(true);
            }
            if (product.getReceipt() != null && !product.getReceipt().isEmpty()) {
                registered.setReceipt(product.getReceipt());
            }
            registered.setSubscription(registered.isSubscription() || product.isSubscription());
            registered.setBoughtFromAppStore(true);
            savePurchaseInfo(registered);
            broadcastProduct(BILLING_PRODUCT_PURCHASED, registered, sku);
            registerWithServer(registered, sku);
        }

        @Override
        public void onProductRestored(String storeProductID, String receipt, boolean isSubscription)
        {
            Product product = getItem(storeProductID);
            if (product == null) {
                return;
            }
            product.setOwned(true);
            product.setReceipt(receipt);
            product.setSubscription(product.isSubscription() || isSubscription);
            product.setBoughtFromAppStore(true);
            savePurchaseInfo(product);
            broadcastProduct(BILLING_PRODUCT_RESTORED, product, storeProductID);
            if (product.getDownloadToken() == null || product.getDownloadToken().isEmpty()) {
                registerWithServer(product, storeProductID);
            }
        }

        @Override
        public void onRestoreFinished()
        {
            sendBroadcast(new Intent(BILLING_ALL_PRODUCTS_RESTORED));
        }

        @Override
        public void onPurchaseCanceled(Product product, String reason)
        {
            broadcastOutcome(BILLING_PURCHASE_CANCELED, product, product != null ? product.getPurchaseSku() : null, reason);
        }

        @Override
        public void onPurchaseError(Product product, String reason)
        {
            broadcastOutcome(BILLING_PURCHASE_FAILED, product, product != null ? product.getPurchaseSku() : null, reason);
        }

        @Override
        public void onStoreError(String reason)
        {
            _logger.error("Store error: " + reason);
            broadcastOutcome(BILLING_PURCHASE_FAILED, null, null, reason);
        }

        /**
         * A rental SKU's price becomes the rental price, any other the purchase price. Products
         * registered since the last answer get their prices asked for next, since the store
         * ignores a query while one runs.
         */
        @Override
        public void onProductPricesReceived(Map<String, Map<String, String>> priceMap)
        {
            for (Map.Entry<String, Map<String, String>> entry : priceMap.entrySet()) {
                Product product = getItem(entry.getKey());
                String price = entry.getValue().get("price");
                if (product == null || price == null) {
                    continue;
                }
                if (entry.getKey().equalsIgnoreCase(product.getRentalSku())) {
                    product.setRentalPrice(price);
                }
                else {
                    product.setPurchasePrice(price);
                }
            }
            _pricesLoaded = true;
            sendBroadcast(new Intent(BILLING_PRICES_UPDATED));
            if (_productsAdded) {
                _productsAdded = false;
                refreshPrices(false);
            }
        }

        @Override
        public Product onGetProductFromSku(String sku)
        {
            return getItem(sku);
        }
    }

    private class LoginEvents extends LoginManagerHelper.LoginEventSync
    {
        @Override
        public void onItemsRegistered(List<RegisteredItem> items)
        {
            applyRegisteredItems(items);
        }

        @Override
        public void onDeviceItemsRegistered(List<RegisteredItem> items)
        {
            applyRegisteredItems(items);
        }

        @Override
        public void onUserLogout(String emailAddress)
        {
            resetAccountPurchases();
        }
    }
}
