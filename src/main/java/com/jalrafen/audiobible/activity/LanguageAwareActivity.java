package com.jalrafen.audiobible.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.LanguageUtils;

/**
 * An activity shown in the user's preferred app language rather than the device's.
 */
public class LanguageAwareActivity extends AppCompatActivity
{
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LanguageUtils.attachLocale(newBase, UserSettings.getPreferredLocale()));
    }
}
