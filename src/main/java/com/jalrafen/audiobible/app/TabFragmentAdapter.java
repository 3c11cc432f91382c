/*
 * Feeds a view pager with tabs. addTabFragment appends a fragment and its title at the same index
 * of two parallel lists and tells the pager to refresh; getItem and getPageTitle look pages up by
 * that index.
 */
package com.jalrafen.audiobible.app;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for a fixed set of tabs: each added fragment is one page, titled for its tab.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter
{
    private final List<Fragment> _fragments = new ArrayList<>();
    private final List<String> _titles = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fragmentManager)
    {
        // Only the page on screen has its fragment resumed; the other pages stay at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addTabFragment(Fragment fragment, String title)
    {
        _fragments.add(fragment);
        _titles.add(title);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        return _fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return _fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return _titles.get(position);
    }
}
