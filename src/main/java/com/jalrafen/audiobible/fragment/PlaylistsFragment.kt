/*
 * Hosts two tabs in a ViewPager linked to a TabLayout: on-device reading plans, which receive this
 * fragment's arguments, and remote plans. When the fragment is shown again after being hidden, it
 * resets the activity title, records the screen name and rebinds the on-device tab's list.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.google.android.material.tabs.TabLayout

class PlaylistsFragment : Fragment()
{
    override fun onCreateView
            (
                    inflater : LayoutInflater,
                    container : ViewGroup?,
                    savedInstanceState : Bundle?
            ) : View =
            inflater.inflate(R.layout.fragment_playlists, container, false)

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)

        // The child fragment manager makes the tab fragments belong to this fragment. The tabs are
        // added in order: on-device first, then remote.
        val adapter = TabFragmentAdapter(childFragmentManager)
        adapter.addTabFragment(
                OnDevicePlaylistsFragment().apply { arguments = this@PlaylistsFragment.arguments },
                getString(R.string.my_reading_plans))
        adapter.addTabFragment(
                RemotePlaylistsFragment(),
                getString(R.string.find_reading_plans))

        viewPager.adapter = adapter

        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Runs only on show or hide changes, not on first creation. The cast skips the title when the
     * host is not MainActivity.
     */
    override fun onHiddenChanged(hidden : Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            (requireActivity() as? MainActivity)?.setTitle(R.string.playlists_title)
            AnalyticsTracker.Tracker().setScreenName("Playlists")
            // A plan opened meanwhile has a resume point now: rebinding shows its restart button.
            childFragmentManager.fragments.filterIsInstance<OnDevicePlaylistsFragment>().forEach { it.adapter?.notifyDataSetChanged() }
        }
    }
}
