/*
 * Static queries about the device, read from Build, the application context, its Configuration and
 * system services. isDarkMode combines the app's AppCompat night mode with the system UI mode.
 */
package com.jalrafen.audiobible.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalrafen.audiobible.app.BibleApplication;

@SuppressWarnings("unused")
public class DeviceUtils
{
    public static boolean isKindleDevice()
    {
        // Matches the manufacturer name case-insensitively.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static String getDeviceID()
    {
        return Settings.Secure.getString(BibleApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getDisplayDensity()
    {
        return BibleApplication.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isTablet()
    {
        Configuration configuration = BibleApplication.getContext().getResources().getConfiguration();
        // The threshold works out to 532.8, so a smallest screen width of 533dp or more counts as
        // a tablet; smallest width does not change with rotation.
        return (configuration.smallestScreenWidthDp >= (720 * .74));
    }

    public static boolean isTv()
    {
        UiModeManager uiModeManager = (UiModeManager) BibleApplication.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean supportsDarkMode()
    {
        // Only API 29 (Q) and above pass; on earlier versions isDarkMode always returns false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    public static boolean isDarkMode()
    {
        if (!DeviceUtils.supportsDarkMode()) return false;

        // an explicit night mode set in the app wins; otherwise follow the system setting
        int defaultNightMode = AppCompatDelegate.getDefaultNightMode();
        // Follow-system and unspecified both defer to the night bits of the current uiMode; any
        // other mode except MODE_NIGHT_YES falls through to the final check and reads as light.
        if (defaultNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM || defaultNightMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        {
            return ((BibleApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        }

        return (defaultNightMode == AppCompatDelegate.MODE_NIGHT_YES);
    }

    public static boolean supportsExoPlayer()
    {
        // Unconditionally true on every device.
        return true;
    }

    public enum Orientation
    {
        UNKNOWN,
        PORTRAIT,
        LANDSCAPE
    }
}
