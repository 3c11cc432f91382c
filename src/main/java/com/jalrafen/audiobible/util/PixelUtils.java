/*
 * Both conversions read the display metrics from the application context on every call, so results
 * follow the current density and, for sp, the font scale.
 */
package com.jalrafen.audiobible.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jalrafen.audiobible.app.BibleApplication;

/**
 * Converts density-independent and scaled pixels to pixels for the app's display.
 */
public final class PixelUtils
{
    private PixelUtils()
    {
    }

    public static int fromDip(int dip)
    {
        // The float result is rounded to the nearest pixel: at density 1.5, 3 dip gives 4.5, which
        // Math.round turns into 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics()));
    }

    public static int fromSp(int sp)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics()));
    }

    private static DisplayMetrics getDisplayMetrics()
    {
        return BibleApplication.getContext().getResources().getDisplayMetrics();
    }
}
