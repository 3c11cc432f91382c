/*
 * Lists the series of the catalog's "live" category as a wrapping grid of tiles, and plays a
 * series' first episode when its tile is tapped. After setting up the grid spacing, the view
 * listens for local broadcasts that the catalog is loading or loaded, switching between a progress
 * bar and the list. showUI reads the shared OnDemandCatalog and gives the live series to
 * PurchasesAdapter. The adapter's click callback sends the series to a TV or a mobile player.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.net.URL

class OnDemandLiveFragment : Fragment() {
    /**
     * Set in onViewCreated and used again in onDestroyView, so the receiver stays registered only
     * while the view exists.
     */
    private lateinit var localBroadcastManager: LocalBroadcastManager

    private lateinit var noPurchasesTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_on_demand_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        noPurchasesTextView = view.findViewById(R.id.no_purchases_text_view)
        progressBar = view.findViewById(R.id.progress_bar)

        recyclerView = view.findViewById(R.id.recycler_view)
        // An unfilled GradientDrawable is used only for its size, the item-spacing dimension, to
        // space the tiles.
        val itemDecoration = FlexboxItemDecoration(requireContext()).apply {
            setOrientation(FlexboxItemDecoration.HORIZONTAL)
            val drawable = GradientDrawable().apply {
                setSize(resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing), resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing))
            }
            setDrawable(drawable)
        }
        recyclerView.addItemDecoration(itemDecoration)

        // Justification is only changed when the RecyclerView already has a FlexboxLayoutManager;
        // any other manager is left alone.
        when (val layoutManager = recyclerView.layoutManager) {
            is FlexboxLayoutManager -> layoutManager.setJustifyContent(JustifyContent.SPACE_AROUND)
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())

        // One receiver is registered for both actions and tells them apart in onReceive.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))

        // The initial state comes from the catalog flag, since broadcasts sent before registration
        // are missed. Only an explicit false shows the list.
        if (OnDemandCatalog.isLoading == false) showUI() else hideUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ondemandCatalogLoading") {
                hideUI()
            } else if (intent?.action == "ondemandCatalogLoaded") {
                showUI()
            }
        }
    }

    private fun hideUI() {
        noPurchasesTextView.visibility = GONE
        progressBar.visibility = VISIBLE
        recyclerView.visibility = GONE
    }

    /**
     * Everything is hidden first, and the list is shown only when a live category exists. The
     * no-purchases text stays hidden in every branch, and each call builds a new adapter.
     */
    private fun showUI() {
        progressBar.visibility = GONE
        noPurchasesTextView.visibility = GONE
        recyclerView.visibility = GONE

        val purchasesCategory = findLiveCategory()
        purchasesCategory?.let { category ->
            recyclerView.visibility = VISIBLE
            recyclerView.adapter = PurchasesAdapter(requireContext(), category.series) { showSeries(it) }
        }
    }

    /**
     * Returns the first category whose itemSize equals "live", or null when none matches or there
     * are no categories.
     */
    private fun findLiveCategory(): OnDemandCategory? {
        for (category in OnDemandCatalog.categories) {
            if (category.itemSize == "live") {
                return category
            }
        }
        return null
    }

    private fun showSeries(series: OnDemandSeries) {
        val isTv = DeviceUtils.isTv()
        if (isTv) {
            showSeriesTV(series)
        } else {
            showSeriesMobile(series)
        }
    }

    /**
     * Only the first episode is played, and first() throws NoSuchElementException for a series
     * with no episodes. Audio series pass audioURL plus a placeholder image if one exists (the
     * episode thumbnail, else the series image); video series pass only videoURL.
     */
    private fun showSeriesMobile(series: OnDemandSeries) {
        val episode = series.episodes.first()

        val intent = Intent(requireContext(), MediaPlayerActivity::class.java).apply {
            putExtra("mediaTitle", series.name)
            if (series.audioOnly) {
                putExtra("audioURL", episode.source.toString())
                val imageUrl = episode.thumbnailUrl ?: series.standardImageUrl
                if (imageUrl != null)  {
                    putExtra("placeHolderImageURL", imageUrl.toString())
                }
            } else {
                putExtra("videoURL", episode.source.toString())
            }
        }

        startActivity(intent)
    }

    /**
     * The first episode's name, description and source go into a MediaItem; audioOnly chooses the
     * audio or video TV playback activity.
     */
    private fun showSeriesTV(series: OnDemandSeries) {
        val episode = series.episodes.first()

        val mediaItem = MediaItem().apply {
            setName(episode.name)
            setSummary(episode.description)
            setURL(episode.source.toString())
        }

        val intent = when (series.audioOnly) {
            true -> Intent(requireContext(), TvAudioPlaybackActivity::class.java)
            false -> Intent(requireContext(), TvVideoPlaybackActivity::class.java)
        }.apply {
            putExtra("mediaItem", mediaItem)
        }

        startActivity(intent)
    }

    /**
     * Turns each series into a tile and reports taps through onClick. The inflater is created once
     * from the given context and reused for every row.
     */
    private class PurchasesAdapter(context: Context, private val purchases: List<OnDemandSeries>, private val onClick: (OnDemandSeries) -> Unit) : RecyclerView.Adapter<PurchaseViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PurchaseViewHolder {
            val view = inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
            return PurchaseViewHolder(view)
        }

        override fun getItemCount(): Int {
            return purchases.size
        }

        override fun onBindViewHolder(
            holder: PurchaseViewHolder,
            position: Int
        ) {
            val purchase = purchases[position]

            holder.imageView.setImageURL(getImageUrl(purchase).toString(), R.drawable.on_demand_series_placeholder)
            // INVISIBLE keeps the badge's space, so tiles keep the same layout whether or not the
            // series is audio-only.
            holder.audioOnlyView.visibility = if (purchase.audioOnly) VISIBLE else INVISIBLE
            // The purchase status badge from the shared tile layout is always hidden in this list.
            holder.purchaseStatusView.visibility = GONE

            // The listener is set again on each bind, so a recycled tile opens its current series.
            holder.itemView.setOnClickListener { onClick(purchase) }
        }

        private fun getImageUrl(series: OnDemandSeries): URL? {
            return series.standardImageUrl ?: series.narrowImageUrl
        }
    }

    /**
     * Looks up the tile's child views once per holder instead of on every bind.
     */
    private class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById(R.id.image_view)
        val audioOnlyView: TextView = itemView.findViewById(R.id.audio_only_text_view)
        val purchaseStatusView: TextView = itemView.findViewById(R.id.purchase_status_text_view)
    }
}
