/*
 * Wires the header buttons of the TV home screen to showSection, which keeps exactly one fragment
 * in a single container and uses that fragment's tag to tell which section is showing. Focus and
 * click both lead to showSection, so moving the remote along the header switches sections. The
 * on-demand buttons are wired or hidden by a setting read once per onCreate. The Bible button goes
 * through openBible, which checks ownership with BillingManager.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.OnDemandLiveFragment;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;
import com.jalrafen.audiobible.fragment.TVSchedulesFragment;
import com.jalrafen.audiobible.manager.Managers;

/**
 * The TV home screen: a header row (Bible, Schedules and, with the on-demand catalog, Live, Store
 * and Search) over the section it shows. Moving onto a section's button shows that section; Bible
 * opens the Bible, or on TV, where the text comes with the audio, the audio purchase screen while
 * no Bible audio is owned.
 */
public class TvMainActivity extends TvActivity
{
    /**
     * These strings serve both as fragment tags and as the keys showSection maps to fragment
     * classes.
     */
    private static final String SCHEDULES_TAG = "schedules";
    private static final String LIVE_TAG = "live";
    private static final String STORE_TAG = "store";
    private static final String SEARCH_TAG = "search";

    /**
     * Kept so the schedules fragment can be handed it as its header focus view, and so it can take
     * the first focus.
     */
    private View _schedulesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_main);
        setGAScreenName("TV Main");

        findViewById(R.id.tv_main_bible_button).setOnClickListener(v -> openBible());

        _schedulesButton = findViewById(R.id.tv_main_schedules_button);
        _schedulesButton.setOnClickListener(v -> showSchedules());
        // Gaining focus also switches the section, so moving onto the button with the remote
        // changes the content without pressing select.
        _schedulesButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showSchedules();
            }
        });

        addOnDemandSection(R.id.tv_main_live_button, LIVE_TAG);
        addOnDemandSection(R.id.tv_main_store_button, STORE_TAG);
        addOnDemandSection(R.id.tv_main_search_button, SEARCH_TAG);

        // Only on a fresh start. After recreation the fragment manager puts back the section that
        // was showing, so schedules is not forced.
        if (savedInstanceState == null) {
            showSchedules();
            _schedulesButton.requestFocus();
        }
    }

    private void showSchedules()
    {
        showSection(SCHEDULES_TAG);
    }

    /** The button shows the on-demand section while the app uses the on-demand catalog, else it is hidden. */
    private void addOnDemandSection(int buttonId, String tag)
    {
        View button = findViewById(buttonId);
        // Read only here, so a change to the setting takes effect the next time the screen is
        // created.
        if (AppSettings.getBoolean(AppSettings.USE_ON_DEMAND_CATALOG)) {
            button.setOnClickListener(v -> showSection(tag));
            button.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    showSection(tag);
                }
            });
        } else {
            // GONE takes the button out of the layout and out of focus navigation.
            button.setVisibility(View.GONE);
        }
    }

    private void showSection(String tag)
    {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.tv_main_fragment_container);
        // Returns when the requested section is already showing. Moving focus off Store and back
        // while Store is displayed leaves the existing fragment alone.
        if (current != null && tag.equals(current.getTag())) {
            return;
        }
        // Any tag other than live, store or search yields the schedules fragment.
        Fragment fragment = LIVE_TAG.equals(tag) ? new OnDemandLiveFragment()
                : STORE_TAG.equals(tag) ? new OnDemandStoreFragment()
                : SEARCH_TAG.equals(tag) ? new OnDemandSearchFragment()
                : new TVSchedulesFragment().setHeaderFocusView(_schedulesButton);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tv_main_fragment_container, fragment, tag)
                .commit();
    }

    private void openBible()
    {
        // The purchase screen appears only when the purchase flow is on and no audio product is
        // owned. With the flow off, the Bible opens regardless of purchases.
        if (AppSettings.showPurchaseFlow() && !ownsBibleAudio()) {
            startActivity(new Intent(this, TvBiblePurchaseActivity.class)
                    .putExtra(TvBiblePurchaseActivity.ARGS_MODE, TvBiblePurchaseActivity.MODE_TEXT));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    private boolean ownsBibleAudio()
    {
        BillingManager billingManager = Managers.get(BillingManager.class);
        // Owning any one product in the array is enough. An empty array gives false.
        for (String productId : getResources().getStringArray(R.array.tv_bible_audio_items)) {
            if (billingManager.isOwned(productId)) {
                return true;
            }
        }
        return false;
    }
}
