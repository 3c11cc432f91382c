/*
 * Hosts DynamicMenuFragment in the generic fragment container with an up button.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.DynamicMenuFragment;

/**
 * The organization's home menu as a screen of its own.
 */
public class DynamicMenuActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_fragment);
        setDisplayHomeAsUpEnabled(true);
        setGAScreenName("Dynamic Menu");

        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new DynamicMenuFragment())
                    .commit();
        }
    }
}
