package com.jalrafen.audiobible;

import java.util.HashMap;

/**
 * Build constants of the app.
 */
public final class BuildConfig
{
    /** App languages bundled with the app, as BCP-47 tags. */
    public static final String[] BUNDLED_LOCALES = { "en", "es" };

    /** Licence ids of Bibles that ship with the app, by Bible identifier. */
    public static final HashMap<String, String> BIBLE_LICENSE_MAP = new HashMap<>();
}
