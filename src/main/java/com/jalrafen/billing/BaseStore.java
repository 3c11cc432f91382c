/*
 * Abstract base for an app-store billing backend. Subclasses implement purchase, restore and price
 * refresh, and report results through the notify methods, which post the matching StoreEvents
 * callback to the main thread. createStore builds a backend from a class name. The constructor
 * records each new instance as the shared store that getStore returns, so the last one built wins.
 * The key, app ID, context and enabled flag are plain state set by the caller. continueWithRestore
 * needs the context set first, and it uses a preference flag so that an initial restore is allowed
 * once, until the app's default preferences are cleared.
 */
package com.jalrafen.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStore {

    /**
     * Loads the given fully qualified class name and calls its no-argument constructor, which also
     * registers the store as the shared instance. Any failure, such as an unknown class or one
     * that is not a BaseStore, is logged and returns null.
     */
    public static BaseStore createStore(String storeClass) {
        BaseStore store = null;
        try {
            store = (BaseStore)Class.forName(storeClass).newInstance();
        }
        catch (Exception e) {
            _logger.error("createStore", e.getLocalizedMessage());
        }

        return store;
    }

    abstract public String getStoreName();

    abstract public void restoreTransactions(boolean bForced);

    abstract public void refreshPrices(final List<String> sku);

    abstract public void requestPurchase(final Product product, final String sku, final Context parentContext);

    /**
     * Callback sink for store results. Each method has an empty default, so a listener overrides
     * only what it needs, and onGetProductFromSku returns null by default.
     */
    public static abstract class StoreEvents {
        public void onStoreInitialized() {}

        public void onProductPurchased(Product product, String token) {}

        public void onRestoreFinished() {}

        public void onPurchaseCanceled(Product product, String reason) {}

        public void onStoreError(String reason) {}

        public void onPurchaseError(Product product, String reason) {}

        public void onProductPricesReceived(Map<String, Map<String, String>> priceMap) {}

        public void onProductRestoreStarted(boolean isInitialRestore) {}

        public void onProductRestored(String storeProductID, String receipt, boolean isSubscription) {}

        public Product onGetProductFromSku(String sku) { return null; }
    }

    /**
     * Set by each constructor call, so it holds the most recently created store, or null before
     * any exists.
     */
    private static BaseStore _instance;

    public static BaseStore getStore() { return _instance; }

    private String _publicKey = "";
    private String _appID = "";
    private boolean _bEnabled;
    private static Logger _logger = LoggerFactory.getLogger("App Store");
    private StoreEvents _eventSync;
    private Context _context;
    public Logger getLogger() { return _logger; }

    protected BaseStore() {
        _instance = this;
    }

    public boolean isEnabled() {
        return _bEnabled;
    }

    public void setEnabled(boolean bEnable) {
        _bEnabled = bEnable;
    }

    public void setEventSync(StoreEvents eventSync) {
        _eventSync = eventSync;
    }

    public void setContext(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * A null key is stored as an empty string, so getStoreKey never returns null. setAppID has no
     * such guard.
     */
    public void setStoreKey(String pk) {
        _publicKey = "";
        if (pk != null)
            _publicKey = pk;
    }

    public String getStoreKey() {
        return _publicKey;
    }

    public void setAppID(String id) {
        _appID = id;
    }

    public String getAppID() {
        return _appID;
    }

    /**
     * The sink is checked at call time, but the callback always runs later on the main looper,
     * even when this is called from the main thread. So the caller returns before the listener
     * sees the event. The other notify methods follow the same pattern.
     */
    public void notifyProductPurchase(final Product product, final String token) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductPurchased(product, token);
                }
            });
    }

    public void notifyProductRestored(final String inAppProductID, final String token, final boolean isConsumable) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductRestored(inAppProductID, token, isConsumable);
                }
            });
    }

    public void notifyProductRestoreStarted(final boolean bForced) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductRestoreStarted(bForced);
                }
            });
    }

    public void notifyProductCanceled(final Product product, final String reason)
    {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onPurchaseCanceled(product, reason);
                }
            });
    }

    public void notifyProductError(final Product product, final String reason) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onPurchaseError(product, reason);
                }
            });
    }

    public void notifyStoreInitialized() {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onStoreInitialized();
                }
            });
    }

    public void notifyStoreError(final String reason) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onStoreError(reason);
                }
            });
    }

    public void notifyPricesReceived(final Map<String,Map<String,String>> priceMap) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _eventSync.onProductPricesReceived(priceMap);
                }
            });
    }

    public void notifyRestoreFinished() {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override

                public void run() {
                    _eventSync.onRestoreFinished();
                }
            });
    }

    /**
     * Unlike the notify methods, this asks the sink directly on the calling thread and returns its
     * answer. Without a sink it returns null.
     */
    public Product getProductFromSku(String sku) {
        if (_eventSync != null)
            return _eventSync.onGetProductFromSku(sku);
        return null;
    }

    /**
     * Returns true once: the first call finds no stored flag, writes it and allows the restore,
     * and later calls return false. If the preferences cannot be read, it returns false. A failed
     * write still returns true, so the restore may be allowed again next time.
     */
    protected boolean continueWithRestore() {
        SharedPreferences sharedPrefs;
        final String sharedPrefKey = "app_store_initial_restore_performed_check";
        try
        {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean bAlreadyRestored = sharedPrefs.getBoolean(sharedPrefKey, false);
            if (bAlreadyRestored) {
                return false;
            }
        }
        catch (Exception e) {
            getLogger().error("continueWithRestore", e);
            return false;
        }
        try {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a second call right after already sees the flag.
            sharedPrefs.edit().putBoolean(sharedPrefKey, true).apply();
            getLogger().info("initial restore requested");
        }
        catch (Exception e) {
            getLogger().error("continueWithRestore", e);
        }
        return true;    // It is ok to restore
    }
}
