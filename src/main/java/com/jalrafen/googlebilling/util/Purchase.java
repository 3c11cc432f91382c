/*
 * Parses one purchase's JSON at construction into final fields and keeps the original JSON and
 * signature as given. The item type comes from the caller, not from the JSON. Invalid JSON throws
 * JSONException, while each missing field takes the opt default: an empty string, or zero for time
 * and state.
 */
package com.jalrafen.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its signed JSON and the fields read from it.
 */
public class Purchase
{
    private final String _itemType;
    private final String _originalJson;
    private final String _signature;
    private final String _orderId;
    private final String _packageName;
    private final String _sku;
    private final long _purchaseTime;
    private final int _purchaseState;
    private final String _developerPayload;
    private final String _token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        _itemType = itemType;
        // Kept unchanged, because the signature covers these exact characters.
        _originalJson = jsonPurchaseInfo;
        _signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        _orderId = json.optString("orderId");
        _packageName = json.optString("packageName");
        _sku = json.optString("productId");
        _purchaseTime = json.optLong("purchaseTime");
        _purchaseState = json.optInt("purchaseState");
        _developerPayload = json.optString("developerPayload");
        // Reads "token" and falls back to "purchaseToken"; when both are missing the token is
        // empty, and consume then fails with IABHELPER_MISSING_TOKEN.
        _token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType()
    {
        return _itemType;
    }

    public String getOrderId()
    {
        return _orderId;
    }

    public String getPackageName()
    {
        return _packageName;
    }

    public String getSku()
    {
        return _sku;
    }

    public long getPurchaseTime()
    {
        return _purchaseTime;
    }

    public int getPurchaseState()
    {
        return _purchaseState;
    }

    public String getDeveloperPayload()
    {
        return _developerPayload;
    }

    public String getToken()
    {
        return _token;
    }

    public String getOriginalJson()
    {
        return _originalJson;
    }

    public String getSignature()
    {
        return _signature;
    }

    @Override
    public String toString()
    {
        // Includes the whole JSON; consume puts this text into its remote-exception message.
        return "PurchaseInfo(type:" + _itemType + "):" + _originalJson;
    }
}
