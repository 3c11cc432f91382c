/*
 * Parses one store listing's JSON at construction; missing fields become empty strings, and "type"
 * falls back to the item type the query used. Invalid JSON throws JSONException, which
 * querySkuDetails passes up so that queryInventory reports IABHELPER_BAD_RESPONSE.
 */
package com.jalrafen.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing (price, title, description) as the billing service reports it.
 */
public class SkuDetails
{
    /**
     * The type passed in by the query, while _type is read from the JSON, so the two can differ.
     */
    private final String _itemType;
    private final String _json;
    private final String _sku;
    private final String _type;
    /**
     * Kept as the text the service sends rather than as a number.
     */
    private final String _price;
    private final String _title;
    private final String _description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        _itemType = itemType;
        _json = jsonSkuDetails;
        JSONObject json = new JSONObject(jsonSkuDetails);
        _sku = json.optString("productId");
        _type = json.optString("type", itemType);
        _price = json.optString("price");
        _title = json.optString("title");
        _description = json.optString("description");
    }

    public String getItemType()
    {
        return _itemType;
    }

    public String getSku()
    {
        return _sku;
    }

    public String getType()
    {
        return _type;
    }

    public String getPrice()
    {
        return _price;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    @Override
    public String toString()
    {
        return "SkuDetails:" + _json;
    }
}
