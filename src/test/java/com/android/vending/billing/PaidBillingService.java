/*
 * Records test purchases in a shared list and signs each one with a single lazily made RSA key
 * pair, so that signatures check against publicKey(). own() builds the purchase JSON, signs its
 * UTF-8 bytes with SHA1withRSA and stores {json, signature, type}. purchase() wraps that result in
 * a Bundle, ownedPurchases() filters the list by type, and consume() removes entries.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The billing stand-in set to paid, for tests only: a purchase is paid at once and owned from then
 * on, and owned purchases are signed with this test's own key pair, whose public key the test gives
 * the store (publicKey()). own() records a purchase as if it had been made earlier.
 */
public class PaidBillingService extends InAppBillingServiceStandIn
{
    /**
     * Static, so every instance signs with the same pair, and a public key handed out earlier
     * still verifies later purchases.
     */
    private static KeyPair _keys;
    /**
     * Each entry is {purchase JSON, Base64 signature, product type}; the overrides read index 0
     * and index 2.
     */
    private final List<String[]> _owned = new ArrayList<>();

    public static synchronized String publicKey()
    {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static synchronized KeyPair keys()
    {
        // The check and the assignment both run under the class lock, so the pair is generated at
        // most once.
        if (_keys == null)
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                _keys = generator.generateKeyPair();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        return _keys;
    }

    public String[] own(String packageName, String sku, String type)
    {
        try
        {
            // Each call gets a fresh random order id and token, so owning the same SKU twice gives
            // two separate entries.
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", UUID.randomUUID().toString()).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            // The signature covers exactly these bytes, so the stored string must be returned
            // unchanged for verification to pass.
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), type};
            synchronized (_owned)
            {
                _owned.add(purchase);
            }
            return purchase;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected List<String[]> ownedPurchases(String packageName, String type)
    {
        List<String[]> owned = new ArrayList<>();
        synchronized (_owned)
        {
            for (String[] purchase : _owned)
            {
                // Only the type is compared; packageName is ignored.
                if (purchase[2].equals(type))
                {
                    owned.add(purchase);
                }
            }
        }
        return owned;
    }

    @Override
    protected boolean consume(String packageName, String purchaseToken)
    {
        synchronized (_owned)
        {
            // Matches any entry whose JSON contains the token as a substring, and returns true
            // only if at least one entry was removed.
            return _owned.removeIf(purchase -> purchase[0].contains(purchaseToken));
        }
    }

    @Override
    protected Bundle purchase(String packageName, String sku, String type, String developerPayload)
    {
        // developerPayload is not passed on; the JSON always records an empty payload.
        String[] purchase = own(packageName, sku, type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putString("INAPP_PURCHASE_DATA", purchase[0]);
        answer.putString("INAPP_DATA_SIGNATURE", purchase[1]);
        return answer;
    }
}
