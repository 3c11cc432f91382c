/*
 * Loads the package list from a raw JSON resource into a static array shared by all instances, and
 * answers lookups from it. getStoreIDFromPackageID and getProducts both reach the array through
 * packages(), which loads it on first use, so callers need not call load first. A missing or
 * unreadable resource leaves an empty list rather than null, so lookups then return null and
 * getProducts returns an empty list.
 */
package com.jalrafen.audiobible.data.billing;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's own packages (res/raw/package_data.json): each package id with the store id it is
 * sold under, its name and description, the packages it includes and whether the purchase screen
 * offers it.
 */
public class PackageData
{
    private static final Logger _logger = LoggerFactory.getLogger(PackageData.class);

    /**
     * Null only until the first load; it is static, so every PackageData instance sees the same
     * list and a reload replaces it for all of them.
     */
    private static JSONArray _packages;

    /**
     * Reads the package data once; bReload reads it again.
     */
    public void load(boolean bReload)
    {
        // The class lock guards the static field; packages() takes the same lock and calls in
        // here, which works because Java monitors are reentrant.
        synchronized (PackageData.class) {
            if (_packages != null && !bReload) {
                return;
            }
            // Starts empty so that any failure below still ends with an empty list.
            JSONArray packages = new JSONArray();
            try (InputStream stream = BibleApplication.getContext().getResources().openRawResource(R.raw.package_data)) {
                String json = FileUtils.read(stream);
                if (json != null) {
                    packages = new JSONObject(json).optJSONArray("packages");
                }
            }
            catch (Exception e) {
                _logger.error("Unable to read the package data.", e);
            }
            // optJSONArray gives null when the root has no "packages" key; this keeps _packages
            // non-null after every load.
            _packages = packages != null ? packages : new JSONArray();
        }
    }

    /**
     * The store id of the package, or null when the package is unknown or has none.
     */
    public String getStoreIDFromPackageID(String packageID)
    {
        JSONObject entry = find(packageID);
        if (entry == null) {
            return null;
        }
        String storeId = entry.optString("storeId");
        return storeId.isEmpty() ? null : storeId;
    }

    /**
     * A product for each package: id = package id, purchase SKU = store id.
     */
    public List<Product> getProducts()
    {
        List<Product> products = new ArrayList<>();
        JSONArray packages = packages();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject entry = packages.optJSONObject(i);
            if (entry == null || entry.optString("id").isEmpty()) {
                continue;
            }
            Product product = new Product();
            product.setId(entry.optString("id"));
            // When "storeId" is absent the package id becomes the SKU, e.g. {"id":"nt"} gives SKU
            // "nt", whereas getStoreIDFromPackageID returns null for the same entry.
            product.setPurchaseSku(entry.optString("storeId", entry.optString("id")));
            product.setName(entry.optString("name"));
            product.setDescription(entry.optString("description"));
            product.setFree(entry.optBoolean("free"));
            product.setShowInBiblePurchaseActivity(entry.optBoolean("purchaseScreen"));
            product.setIncludedItems(list(entry.optJSONArray("includes")));
            product.setHideIfAnyOwnedList(list(entry.optJSONArray("hideIfAnyOwned")));
            product.setShowIfAnyOwnedList(list(entry.optJSONArray("showIfAnyOwned")));
            products.add(product);
        }
        return products;
    }

    private JSONObject find(String packageID)
    {
        if (packageID == null) {
            return null;
        }
        JSONArray packages = packages();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject entry = packages.optJSONObject(i);
            // Ids match ignoring case, and the first matching entry wins.
            if (entry != null && packageID.equalsIgnoreCase(entry.optString("id"))) {
                return entry;
            }
        }
        return null;
    }

    private JSONArray packages()
    {
        synchronized (PackageData.class) {
            if (_packages == null) {
                load(false);
            }
            return _packages;
        }
    }

    private static List<String> list(JSONArray array)
    {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Non-string elements come back as their string form; a null array yields an empty
                // list.
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
