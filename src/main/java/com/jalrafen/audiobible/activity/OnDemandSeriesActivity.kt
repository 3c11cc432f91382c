/*
 * Shows a single on-demand series, identified by an integer extra, inside a generic fragment
 * container. If the catalog has no series for that id, the activity finishes right away. Otherwise
 * it takes the series name as its title and hands the same id to an OnDemandSeriesFragment.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.fragment.OnDemandSeriesFragment
import com.jalrafen.audiobible.util.DeviceUtils

class OnDemandSeriesActivity : BaseActivity() {

    companion object {
        const val ON_DEMAND_SERIES_ID = "ondemandSeriesId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_generic_fragment)

        if (DeviceUtils.isTv()) {
            // On TV the toolbar is removed from the layout.
            findViewById<View>(R.id.toolbar).visibility = View.GONE // No action bar
        }
        setDisplayHomeAsUpEnabled(true)

        // -1 marks a missing extra; if the catalog returns null for it, the else branch finishes
        // the activity.
        val seriesId = intent.getIntExtra(ON_DEMAND_SERIES_ID, -1)
        val onDemandSeries = OnDemandCatalog.getSeries(seriesId)
        if (onDemandSeries != null) {
            title = onDemandSeries.name

            val seriesFragment = OnDemandSeriesFragment().apply {
                arguments = Bundle().apply {
                    putInt(ON_DEMAND_SERIES_ID, seriesId)
                }
            }
            // After recreation the fragment manager restores the existing fragment, so adding
            // another here would stack a duplicate.
            if (savedInstanceState == null) {
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, seriesFragment)
                    .commit()
            }
        } else {
            finish()
        }
    }

}
