package com.jalrafen.audiobible.activity;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;

/**
 * A screen that shows a stack of fragments in the fragment_container of its layout
 * (activity_generic_fragment). A pushed fragment with a title shows it; Back pops the top fragment
 * and brings back the title below it, and closes the screen from the first fragment.
 */
public class BaseFragmentActivity extends BaseActivity
{
    private CharSequence _baseTitle;

    public void push(Fragment fragment, String title, boolean animate)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean first = fragmentManager.findFragmentById(R.id.fragment_container) == null;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(R.id.fragment_container, fragment);
        if (!first) {
            // The entry is named by its title, so popping can bring back the one below.
            transaction.addToBackStack(title);
        }
        transaction.commit();

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        if (first) {
            _baseTitle = getTitle();
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
            return;
        }

        fragmentManager.popBackStackImmediate();

        String title = count > 1 ? fragmentManager.getBackStackEntryAt(count - 2).getName() : null;
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        else if (_baseTitle != null) {
            setTitle(_baseTitle);
        }
    }
}
