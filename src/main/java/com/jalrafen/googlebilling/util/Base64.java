package com.jalrafen.googlebilling.util;

/**
 * Base64 text for receipts and the store's public key, without line breaks.
 */
public class Base64
{
    private Base64()
    {
    }

    public static String encode(byte[] source)
    {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] decode(String source)
    {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
