/*
 * Holds one queryInventory result in two maps keyed by SKU, one for listings and one for owned
 * purchases. IabHelper fills them through the package-private adders, and callers read them
 * through the public getters.
 */
package com.jalrafen.googlebilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a queryInventory call found: the owned purchases and the listings of the queried SKUs.
 */
public class Inventory
{
    /**
     * A repeated SKU replaces the earlier entry, so each SKU has at most one listing and at most
     * one purchase.
     */
    private final Map<String, SkuDetails> _skuMap = new HashMap<>();
    private final Map<String, Purchase> _purchaseMap = new HashMap<>();

    Inventory()
    {
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return _skuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return _purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return _purchaseMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // Returns a new list, so changes to it leave the map alone; its order follows the hash
        // map, not the query.
        return new ArrayList<>(_purchaseMap.values());
    }

    /**
     * querySkuDetails uses this to ask for the listings of the owned SKUs of one item type.
     */
    List<String> getAllOwnedSkus(String itemType)
    {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : _purchaseMap.values())
        {
            if (purchase.getItemType().equals(itemType))
            {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails details)
    {
        _skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        _purchaseMap.put(purchase.getSku(), purchase);
    }
}
