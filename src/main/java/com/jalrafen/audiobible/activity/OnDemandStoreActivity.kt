/*
 * Hosts the on-demand store as three swipeable tabs in a ViewPager: the store itself, the user's
 * content and search. Tabs appear in the order they are added to the adapter, and a TabLayout is
 * linked to the pager afterwards.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment
import com.google.android.material.tabs.TabLayout

class OnDemandStoreActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_on_demand_store)

        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.on_demand_store_title)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val adapter = TabFragmentAdapter(supportFragmentManager)
        // The title string is reused as both the activity title and the first tab's label.
        adapter.addTabFragment(OnDemandStoreFragment(), getString(R.string.on_demand_store_title))
        adapter.addTabFragment(OnDemandMyContentFragment(), getString(R.string.on_demand_my_content))
        adapter.addTabFragment(OnDemandSearchFragment(), getString(R.string.search))
        viewPager.adapter = adapter

        // The adapter is set first because setupWithViewPager builds its tabs from the pager's
        // current adapter.
        findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(viewPager)
    }

}
