/*
 * Shows the settings fragment in the layout's container, with an Up button and the settings title.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.UserSettingsFragment;

/**
 * The settings screen: hosts UserSettingsFragment (a framework PreferenceFragment) under the
 * toolbar.
 */
public class UserSettingsActivity extends BaseActivity
{
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_settings);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_title);

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.user_settings_container, new UserSettingsFragment())
                    .commit();
        }
    }
}
