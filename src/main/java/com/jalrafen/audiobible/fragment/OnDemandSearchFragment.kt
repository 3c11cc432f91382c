/*
 * Lets the user type a query and shows the matching on-demand series as a flexbox grid of tiles,
 * each marked as owned, rented, rentable, buyable or unmarked. Searching is gated by searchReady:
 * while the catalog is loading or billing prices are not yet loaded, a progress bar replaces the
 * results, and local broadcasts switch between hideSearch and showSearch. Each text change runs an
 * asynchronous catalog search whose answer is applied only if the fragment is still added and the
 * query still equals the current text. Tapping a tile opens the series screen, and showLiveSeries
 * starts a TV or mobile player for a series' first episode.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.net.URL

class OnDemandSearchFragment : Fragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var searchInput: EditText
    private lateinit var recyclerView: RecyclerView

    /**
     * Stays false until showSearch runs; while false, search ignores input, and showSearch later
     * replays whatever text was typed meanwhile.
     */
    private var searchReady: Boolean = false

    private var searchInputHadFocus: Boolean = false
    private lateinit var localBroadcastManager: LocalBroadcastManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_on_demand_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        searchInput = view.findViewById(R.id.edit_text)
        // Records whether the input currently holds focus.
        searchInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            searchInputHadFocus = hasFocus
        }
        searchInput.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_PREVIOUS -> {
                    // Give the input focus back shortly after the IME action
                    val handler = Handler(Looper.getMainLooper())
                    // The 250 ms delay lets the editor's default handling of the action finish
                    // first, so this request wins and focus ends back on the input.
                    handler.postDelayed({
                        searchInput.requestFocus()
                    }, 250)
                }
            }
            // Returning false leaves the action unconsumed, so the default IME behaviour still
            // runs before the delayed refocus.
            false
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke starts a search with no debounce, so several requests can be in
                // flight; the query check inside search drops the outdated ones.
                search(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        recyclerView = view.findViewById(R.id.recycler_view)
        // When the list loses focus, or gains it while showing no results, focus is sent back to
        // the search input.
        recyclerView.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus || (recyclerView.adapter?.itemCount ?: 0) == 0) {
                searchInput.requestFocus()
            }
        }

        // A blank GradientDrawable sized to the spacing dimension on both axes makes the
        // decoration add gaps between items without drawing anything visible.
        val itemDecoration = FlexboxItemDecoration(requireContext())
        itemDecoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
        val drawable = GradientDrawable()
        drawable.setSize(
            resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
            resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing)
        )
        itemDecoration.setDrawable(drawable)
        recyclerView.addItemDecoration(itemDecoration)

        // The layout manager comes from the XML layout, so the spacing mode is set only when it
        // really is a FlexboxLayoutManager.
        if(recyclerView.layoutManager is FlexboxLayoutManager) {
            (recyclerView.layoutManager as FlexboxLayoutManager).justifyContent =
                JustifyContent.SPACE_AROUND
        }

        // One receiver handles all five actions, and the single unregister call in onDestroyView
        // removes every registration.
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("BillingPricesUpdated"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("BillingProductPurchasedNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("BillingAllProductsRestoredNotification"))

        // Picks the starting state; both the catalog and the billing prices must be ready before
        // searching is enabled.
        if (OnDemandCatalog.isLoading || !BillingManager.manager().arePricesLoaded()) {
            hideSearch()
        } else {
            showSearch()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here, in step with the registration in onViewCreated, stops the receiver
        // from touching views after they are gone.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    private fun search(value: String) {
        if (searchReady) {
            // An empty query clears the results instead of asking the catalog.
            if (value.count() > 0) {
                // Example: the text goes from "ab" to "abc"; if the answer for "ab" arrives
                // afterwards, "ab" does not equal "abc" and it is dropped. The isAdded check keeps
                // requireContext from running after the fragment is detached.
                OnDemandCatalog.search(value) { query, results ->
                    if (isAdded && query == searchInput.text.toString()) {
                        recyclerView.adapter = ResultsAdapter(
                            requireContext(),
                            results,
                            this@OnDemandSearchFragment::showSeries
                        )
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            } else {
                recyclerView.adapter = null
            }
        }
    }

    /**
     * Used as the tile click handler; the series screen receives only the series id.
     */
    internal fun showSeries(series: OnDemandSeries) {
        val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
        intent.putExtra("ondemandSeriesId", series.seriesId)
        startActivity(intent)
    }

    /**
     * Chooses the player screen by device type.
     */
    internal fun showLiveSeries(series: OnDemandSeries) {
        val isTV = DeviceUtils.isTv()
        if (isTV) {
            showLiveSeriesTV(series)
        } else {
            showLiveSeriesMobile(series)
        }
    }

    private fun showLiveSeriesMobile(series: OnDemandSeries) {
        // The series must have at least one episode, since first() throws on an empty list.
        val liveEpisode = series.episodes.first()
        val intent = Intent(requireContext(), MediaPlayerActivity::class.java)
        intent.putExtra("mediaTitle", series.name)
        // Audio gets the stream plus a placeholder image, preferring the episode thumbnail over
        // the series image; if both are null the extra is left out. Video gets only its URL.
        if (series.audioOnly) {
            intent.putExtra("audioURL", "${liveEpisode.source}")
            (liveEpisode.thumbnailUrl ?: series.standardImageUrl)?.let {
                intent.putExtra(
                    "placeHolderImageURL",
                    "$it"
                )
            }
        } else {
            intent.putExtra("videoURL", "${liveEpisode.source}")
        }

        startActivity(intent)
    }
    private fun showLiveSeriesTV(series: OnDemandSeries) {
        val liveEpisode = series.episodes.first()

        // On TV, the episode is packed into a MediaItem extra, and the activity class depends on
        // audioOnly.
        val mediaItem = MediaItem()
        mediaItem.setName(liveEpisode.name)
        mediaItem.setSummary(liveEpisode.description)
        mediaItem.setURL("${liveEpisode.source}")

        val intent = if (series.audioOnly) {
            Intent(requireContext(), TvAudioPlaybackActivity::class.java)
        } else {
            Intent(requireContext(), TvVideoPlaybackActivity::class.java)
        }
        intent.putExtra("mediaItem", mediaItem)

        startActivity(intent)
    }

    /**
     * Disables searching and shows the progress bar in place of the results.
     */
    private fun hideSearch() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        searchReady = false
    }

    private fun showSearch() {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        searchReady = true
        // Replays the current text so a query typed while searching was off still gets results.
        if (searchInput.text.toString().count() == 0) {
            recyclerView.adapter = null
        } else {
            search(searchInput.text.toString())
        }
    }

    /**
     * Dispatches by action: "loading" hides search; "loaded" shows it only if prices are loaded;
     * every other registered action (price, purchase or restore events) shows it only if the
     * catalog is not loading. showSearch rebuilds the results, which also refreshes the tiles'
     * purchase labels after a purchase or restore.
     */
    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ondemandCatalogLoading") {
                this@OnDemandSearchFragment.hideSearch()
            } else if (intent?.action == "ondemandCatalogLoaded") {
                if (BillingManager.manager().arePricesLoaded()) {
                    this@OnDemandSearchFragment.showSearch()
                }
            } else {
                if (!OnDemandCatalog.isLoading) {
                    this@OnDemandSearchFragment.showSearch()
                }
            }
        }
    }

    /**
     * Built anew for each result set, with a fixed list; clicks are forwarded to the callback
     * passed in.
     */
    private class ResultsAdapter(
        private val context: Context,
        private val results: List<OnDemandSeries>,
        private val onClick: (OnDemandSeries) -> Unit
    ) : RecyclerView.Adapter<ResultViewHolder>() {

        val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val itemView =
                inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
            return ResultViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return results.size
        }

        /**
         * Only the first matching state is shown, in the order owned, rented, rentable, buyable;
         * otherwise the label is hidden.
         */
        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val series = results[position]
            // The placeholder drawable is passed along with the image URL.
            holder.imageView.setImageURL(
                "${getImageUrl(series)}",
                R.drawable.on_demand_series_placeholder
            )
            // INVISIBLE rather than GONE keeps the tile layout the same whether or not the badge
            // shows.
            holder.audioOnlyView.visibility =
                if (series.audioOnly) View.VISIBLE else View.INVISIBLE
            // Reset to visible first, since a recycled holder may have been hidden by the last
            // branch when it was bound earlier.
            holder.purchaseStatusView.visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                onClick(series)
            }
            if (OnDemandCatalog.isOwned(series)) {
                holder.purchaseStatusView.text = context.getString(R.string.owned)
                holder.purchaseStatusView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.on_demand_series_owned_color
                    )
                )

            } else if (OnDemandCatalog.isRented(series)) {
                holder.purchaseStatusView.text = context.getString(R.string.rented)
                holder.purchaseStatusView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.on_demand_series_owned_color
                    )
                )

            } else if (OnDemandCatalog.canRent(series)) {
                holder.purchaseStatusView.text =
                    context.getString(R.string.on_demand_buy_or_rent)
                holder.purchaseStatusView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.on_demand_series_purchasable_color
                    )
                )

            } else if (OnDemandCatalog.canPurchase(series)) {
                holder.purchaseStatusView.text = context.getString(R.string.buy_string)
                holder.purchaseStatusView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.on_demand_series_purchasable_color
                    )
                )

            } else {
                holder.purchaseStatusView.visibility = View.INVISIBLE
            }

        }

        /**
         * Prefers the standard image and falls back to the narrow one; returns null when both are
         * missing.
         */
        private fun getImageUrl(series: OnDemandSeries): URL? {
            return series.standardImageUrl ?: series.narrowImageUrl
        }

    }

    /**
     * Looks up the three child views once per holder so binding does not repeat findViewById.
     */
    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById<FSImageView>(R.id.image_view)
        val audioOnlyView: TextView = itemView.findViewById<TextView>(R.id.audio_only_text_view)
        val purchaseStatusView: TextView =
            itemView.findViewById<TextView>(R.id.purchase_status_text_view)
    }
}
