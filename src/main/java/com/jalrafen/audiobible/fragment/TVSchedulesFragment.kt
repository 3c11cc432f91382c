/*
 * Shows schedule categories from a feed in a four-column Leanback grid and opens
 * TvScheduleActivity for the one chosen. While the view is created, it scans the organisation's
 * dynamic menu for schedule-category buttons and parses each feed it finds. A finished parse
 * builds the grid adapter and turns on click handling. A header view set through
 * setHeaderFocusView takes focus when the user presses up out of the grid.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.TvScheduleActivity
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.Parser
import com.jalrafen.audiobible.data.parser.ParserFactory
import com.jalrafen.audiobible.data.parser.item.FeedItem
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.widget.TvItemPresenter

class TVSchedulesFragment : VerticalGridSupportFragment(), OnItemViewClickedListener
{
    private var headerFocusView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        gridPresenter = VerticalGridPresenter()
        gridPresenter.numberOfColumns = 4

        loadSchedules()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart()
    {
        super.onStart()

        // Up returns the header view. Any other direction, or a null header, returns null and
        // leaves the focus search to the layout's default.
        view?.let {
            (it.findViewById<View>(R.id.grid_frame) as BrowseFrameLayout).setOnFocusSearchListener { _, direction ->
                if (direction == View.FOCUS_UP) headerFocusView else null
            }
        }
    }

    // Returns the fragment itself so the call can be chained where the fragment is created.
    fun setHeaderFocusView(focusView: View?): Fragment
    {
        headerFocusView = focusView
        return this
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?
    )
    {
        // A clicked item that is not a FeedItem is passed as a null extra.
        startActivity(
            Intent(activity, TvScheduleActivity::class.java).putExtra("scheduleCategory", item as? FeedItem)
        )
    }

    private fun loadSchedules()
    {
        // return@buttons leaves only the current section's button loop, so each section starts at
        // most one parse; two sections with such buttons start two parses.
        OrganizationSettings.getDynamicMenu()?.sections?.forEach { section ->
            run buttons@{
                section.buttons?.forEach { button ->
                    if (button.action == "feed-schedule-category")
                    {
                        parseFeed(button.value)
                        return@buttons
                    }
                }
            }
        }
    }

    private fun parseFeed(feed: String)
    {
        ParserFactory.create(FeedType.SCHEDULE_CATEGORY).parse(feed, object : Parser.ParserListener
        {
            override fun onCompletion(parser: Parser?, items: ArrayList<FeedItem>?, cached: Boolean)
            {
                // Every completion replaces the grid adapter, so when there are several parses,
                // the last one to complete decides what is shown.
                buildAdapter(items!!)
            }

            override fun onError(parser: Parser?, error: String?)
            {
            }
        })
    }

    private fun buildAdapter(items: ArrayList<FeedItem>)
    {
        val adapter = ArrayObjectAdapter(TvItemPresenter())

        items.forEach {
            adapter.add(it)
        }

        // The click listener is set along with the items, so clicks are handled only once a feed
        // has loaded.
        this.adapter = adapter
        onItemViewClickedListener = this
    }
}
