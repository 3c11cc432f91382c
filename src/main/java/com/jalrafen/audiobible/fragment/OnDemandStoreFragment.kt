/*
 * Shows the on-demand store as a vertical list of catalog rows, with a progress bar in its place
 * until the catalog and billing prices are ready. The fragment listens for local broadcasts about
 * catalog loading and billing changes, and switches between the progress bar and the list. Each
 * time it shows the list, it builds a fresh CategoriesAdapter. That adapter reads
 * OnDemandCatalog.catalog by position and turns each entry into a featured banner, an ad banner,
 * or a titled row that holds its own horizontal CategorySeriesAdapter. Every series tap goes back
 * through one callback, which opens the series screen or, for a live series, a player chosen for
 * TV or mobile.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.jalrafen.audiobible.data.ondemand.OnDemandAd
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.GridItemSpacingDecoration
import com.jalrafen.audiobible.widget.ItemSpacingDecoration
import java.net.URL

class OnDemandStoreFragment: Fragment() {

    /**
     * Both views are assigned in onViewCreated. After that, showCategories and hideCategories only
     * toggle them as a pair, one visible and the other gone.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView

    /**
     * Kept as a field so that onDestroyView unregisters from the same instance the receiver was
     * registered with.
     */
    private lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * The receiver handles three cases. The loading action shows the progress bar. The loaded
     * action shows the list only if prices are also loaded. Any other action, which here means one
     * of the three billing actions, shows the list once the catalog is no longer loading. A null
     * intent or action also falls into that last branch. Showing the list installs a new adapter,
     * so purchase labels are rebound after a price update, purchase or restore.
     */
    private val localBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ondemandCatalogLoading") {
                // Catalog loading animation.
                hideCategories()
            } else if (intent?.action == "ondemandCatalogLoaded") {
                // Catalog finished loading. If prices are loaded then show the categories.
                if (BillingManager.manager().arePricesLoaded()) {
                    showCategories()
                }
            } else {
                // Billing broadcast. If the catalog is not still loading then show categories.
                if (!OnDemandCatalog.isLoading) {
                    showCategories()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_on_demand_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get reference to the progress bar and recycler views.
        progressBar = view.findViewById(R.id.progress_bar)
        recyclerView = view.findViewById(R.id.recycler_view)

        // Register broadcast receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // Registration happens only after both views are looked up, because the handlers touch the
        // lateinit views and would throw UninitializedPropertyAccessException if a broadcast
        // arrived first. The same receiver object is registered under five filters, one per
        // action.
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
            IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
            IntentFilter("ondemandCatalogLoading"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
            IntentFilter("BillingPricesUpdated"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
            IntentFilter("BillingProductPurchasedNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver,
            IntentFilter("BillingAllProductsRestoredNotification"))

        // Show catalog progress bar. If the catalog and pricing is already loaded then show
        // categories directly.
        if (OnDemandCatalog.isLoading || !BillingManager.manager().arePricesLoaded()) {
            // The list appears from here only when the catalog is done and prices are in.
            // Otherwise it stays hidden until a later broadcast calls showCategories.
            hideCategories()
        } else {
            showCategories()
        }
    }

    /**
     * A single unregisterReceiver call removes this receiver from all five filters, so no
     * broadcast reaches the views after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Unregister broadcast receiver.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    /**
     * Runs again on every qualifying broadcast. Each call installs a new CategoriesAdapter, which
     * makes the RecyclerView rebind every row against the current catalog and purchase state. The
     * click callback sends live series to a player and all others to the series screen.
     */
    private fun showCategories() {
        // Hide progress bar and display categories.
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        // Populate the categories list.
        recyclerView.adapter = CategoriesAdapter(requireContext()) { series ->
            if (series.isLive) {
                showLiveSeries(series)
            } else {
                showSeries(series)
            }
        }
    }

    /**
     * Only the series id is passed. The series activity gets nothing else from this fragment.
     */
    private fun showSeries(series: OnDemandSeries) {
        // Start the series activity.
        val detailIntent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
        detailIntent.putExtra("ondemandSeriesId", series.seriesId)
        startActivity(detailIntent)
    }

    private fun showLiveSeries(series: OnDemandSeries) {
        // Pick the player for TV or mobile.
        if (DeviceUtils.isTv()) {
            showLiveSeriesTV(series)
        } else {
            showLiveSeriesMobile(series)
        }
    }

    /**
     * Plays the first episode of a live series directly, so the episodes list must not be empty:
     * first() throws NoSuchElementException on an empty list. The extras depend on the mode. Audio
     * gets audioURL plus an optional placeholder image, while video gets only videoURL. In both
     * modes, mediaTitle is the series name.
     */
    private fun showLiveSeriesMobile(series: OnDemandSeries) {
        // Show on mobile device
        val threadEpisode = series.episodes.first()

        val detailIntent = Intent(requireContext(), MediaPlayerActivity::class.java)
        detailIntent.putExtra("mediaTitle", series.name)

        if (series.audioOnly == true) {
            detailIntent.putExtra("audioURL", threadEpisode.source.toString())

            // Set placeholder image for the episode. If the episode does not have specific
            // image then use the series standard image.
            val threadImage =
                threadEpisode.thumbnailUrl ?:
                series.standardImageUrl
            // If neither the episode thumbnail nor the series standard image is set, no
            // placeholder extra is added.
            if (threadImage != null) {
                detailIntent.putExtra("placeHolderImageURL", threadImage.toString())
            }
        } else {
            detailIntent.putExtra("videoURL", threadEpisode.source.toString())
        }

        startActivity(detailIntent)
    }

    /**
     * On TV, the first episode's name, description and source URL go into a MediaItem. That item
     * is passed under mediaItem to the audio or video playback activity, chosen by audioOnly. As
     * on mobile, an empty episodes list makes first() throw.
     */
    private fun showLiveSeriesTV(series: OnDemandSeries) {
        // Show on TV device
        val threadEpisode = series.episodes.first()

        val item = MediaItem().apply {
            name = threadEpisode.name
            summary = threadEpisode.description
            url = threadEpisode.source.toString()
        }

        val detailIntent =
            if (series.audioOnly) {
                Intent(requireContext(), TvAudioPlaybackActivity::class.java)
            } else {
                Intent(requireContext(), TvVideoPlaybackActivity::class.java)
            }
        detailIntent.putExtra("mediaItem", item)

        startActivity(detailIntent)
    }

    /**
     * Used both at start-up, before the catalog and prices are ready, and whenever the catalog
     * broadcasts that it is loading again.
     */
    private fun hideCategories() {
        // Show progress.
        progressBar.visibility = View.VISIBLE

        // Hide category list.
        recyclerView.visibility = View.GONE
    }

    /**
     * Keeps no copy of the catalog. Item count, view types and bound data are all read from
     * OnDemandCatalog at the moment the RecyclerView asks for them. Series taps from every row
     * type go to the single onClick passed in.
     */
    private class CategoriesAdapter(
        private val context: Context,
        private val onClick: (OnDemandSeries) -> Unit
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type codes returned by getItemViewType. VIEW_TYPE_CATEGORY_LIVE has no branch of
         * its own in onCreateViewHolder and is handled by the else branch.
         */
        companion object {
            const val VIEW_TYPE_FEATURED = 0
            const val VIEW_TYPE_AD = 1
            const val VIEW_TYPE_CATEGORY = 2
            const val VIEW_TYPE_CATEGORY_LIVE = 3
        }

        val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Any entry that is not an OnDemandAd is cast to OnDemandCategory, so an entry of another
         * type would throw ClassCastException. Only the itemSize values "featured" and "live" get
         * their own types. "wide", "narrow", null and any other value all map to
         * VIEW_TYPE_CATEGORY.
         */
        override fun getItemViewType(position: Int): Int {
            val item = OnDemandCatalog.catalog[position]

            if (item is OnDemandAd) {
                // Return type ad
                return VIEW_TYPE_AD
            } else {
                // Must be a category.
                val category = item as OnDemandCategory

                // Check category size.
                if (category.itemSize == "featured") {
                    return VIEW_TYPE_FEATURED
                } else if (category.itemSize == "live") {
                    return VIEW_TYPE_CATEGORY_LIVE
                } else {
                    return VIEW_TYPE_CATEGORY
                }
            }
        }

        /**
         * Reporting 0 while the catalog says it is loading means no row is bound during that time.
         * Once loading ends, the full catalog size is reported.
         */
        override fun getItemCount(): Int {
            // If loading keep the category list empty.
            return if (OnDemandCatalog.isLoading) { 0 } else { OnDemandCatalog.catalog.size }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                VIEW_TYPE_FEATURED -> {
                    // Featured category.
                    val view = inflater.inflate(R.layout.on_demand_featured_row, parent, false)
                    return FeaturedViewHolder(view)
                }
                VIEW_TYPE_AD -> {
                    // Ad banner.
                    val view = inflater.inflate(R.layout.on_demand_ad_row, parent, false)
                    return AdViewHolder(view)
                }
                VIEW_TYPE_CATEGORY -> {
                    // Default category.
                    val view = inflater.inflate(R.layout.on_demand_category_standard_row, parent, false)
                    // Decorations are added here, once per created holder, rather than in
                    // onBindViewHolder. Holders are recycled, so adding a decoration on bind would
                    // stack another spacing decoration on the same row at every rebind.
                    val holder = CategoryViewHolder(view)

                    // Add recycler view item spacing decoration.
                    val spacing = context.resources.getDimensionPixelSize(
                        R.dimen.on_demand_item_spacing)
                    holder.recyclerView.addItemDecoration(
                        ItemSpacingDecoration(
                            orientation = RecyclerView.HORIZONTAL,
                            spacing = spacing,
                            endSpacing = context.resources.getDimensionPixelSize(
                                R.dimen.on_demand_item_end_spacing)
                        )
                    )

                    return holder
                }
                else -> {
                    // Live category.
                    val view = inflater.inflate(R.layout.on_demand_category_live_row, parent, false)
                    // Live rows lay out their series as a two-span horizontal grid with half the
                    // usual spacing. The same halved value is used in the live height in
                    // sizeRecyclerView.
                    val holder = CategoryViewHolder(view)

                    // Add recycler view item spacing decoration.
                    val spacing = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2
                    holder.recyclerView.addItemDecoration(
                        GridItemSpacingDecoration(
                            orientation = RecyclerView.HORIZONTAL,
                            spanCount = 2,
                            spacing = spacing,
                            endSpacing = context.resources.getDimensionPixelSize(
                                R.dimen.on_demand_item_end_spacing)
                        ))

                    return holder
                }
            }
        }

        /**
         * Dispatches on the holder class rather than the view type. Standard and live rows share
         * CategoryViewHolder and differ only in the decoration added at creation and the height
         * set by sizeRecyclerView. Ad banners get no click listener.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is FeaturedViewHolder -> {
                    // Get series in featured category.
                    val category = OnDemandCatalog.catalog[position] as OnDemandCategory
                    // A featured category shows only its first series, and first() throws if
                    // seriesForPurchase is empty. The whole banner is the tap target.
                    val series = category.seriesForPurchase.first()

                    // Show featured image.
                    holder.imageView.setImageURL(series.featuredImageUrl?.toString(),
                        R.drawable.on_demand_series_placeholder)

                    // Series item onClick.
                    holder.itemView.setOnClickListener {
                        onClick(series)
                    }
                }
                is AdViewHolder -> {
                    // Get ad for this position.
                    val ad = OnDemandCatalog.catalog[position] as OnDemandAd

                    // Show ad image.
                    holder.imageView.setImageURL(
                        ad.imageUrl.toString(),
                        R.drawable.on_demand_series_placeholder)
                }
                is CategoryViewHolder -> {
                    // Get category for this position.
                    val category = OnDemandCatalog.catalog[position] as OnDemandCategory

                    // Set the category title.
                    holder.textView.text = category.title

                    // Populate the category items.
                    val seriesAdapter = CategorySeriesAdapter(
                        context = context,
                        series = category.seriesForPurchase,
                        itemSize = category.itemSize,
                        onClick = onClick)

                    // A new inner adapter is built on every bind, so a recycled row never keeps
                    // the series of the category it showed before.
                    holder.recyclerView.adapter = seriesAdapter

                    // Adjust size of the RecyclerView based on the item size.
                    sizeRecyclerView(holder.recyclerView, category.itemSize)
                }
            }
        }

        /**
         * Sets the inner list height to match the cell height that sizeItem gives the same
         * itemSize. A live row fits two grid rows plus one halved gap. For example, with a live
         * item height of 100 px and a spacing of 16 px, the height is 2 * 100 + 16 / 2 = 208 px;
         * integer division drops the remainder for odd spacing. The existing layout params object
         * is changed in place.
         */
        private fun sizeRecyclerView(rv: RecyclerView, itemSize: String?) {
            val layoutParams = rv.layoutParams
            layoutParams.height = when(itemSize) {
                "wide" ->
                    context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                "narrow" ->
                    context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                "live" ->
                    2 * context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height) +
                            context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2

                else ->
                    context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
            }
        }
    }

    /**
     * Child views are looked up once, when the holder is created, and reused on every bind.
     */
    private class FeaturedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById(R.id.image_view)
    }

    private class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById(R.id.image_view)
    }

    private class CategoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text_view)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
    }

    private class CategorySeriesViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById(R.id.image_view)
        val audioOnlyView: TextView = itemView.findViewById(R.id.audio_only_text_view)
        val purchaseStatusView: TextView = itemView.findViewById(R.id.purchase_status_text_view)
    }

    /**
     * Binds one horizontal row of series. The itemSize from the enclosing category selects both
     * the image variant in getImageUrl and the fixed cell size in sizeItem.
     */
    private class CategorySeriesAdapter(
        private val context: Context,
        private val series: List<OnDemandSeries>,
        private val itemSize: String?,
        private val onClick: (OnDemandSeries) -> Unit)
        : RecyclerView.Adapter<CategorySeriesViewHolder>() {

        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return series.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategorySeriesViewHolder {
            val view = inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
            return CategorySeriesViewHolder(view)
        }

        /**
         * The purchase label is made visible first because a recycled holder may still be
         * INVISIBLE from a series that could not be bought. The status checks then run in a fixed
         * order, and the first match wins: owned, rented, rentable (shown as buy or rent), then
         * buy only. A series that matches none of them hides the label. Rented series use the
         * owned colour.
         */
        override fun onBindViewHolder(holder: CategorySeriesViewHolder, position: Int) {
            val series = series[position]

            // Set image.
            holder.imageView.setImageURL(getImageUrl(series)?.toString(),
                R.drawable.on_demand_series_placeholder)

            // Show Audio Only indicator.
            holder.audioOnlyView.visibility =
                if (series.audioOnly) View.VISIBLE else View.INVISIBLE

            // Show purchase status.
            holder.purchaseStatusView.visibility = View.VISIBLE

            // Series item onClick.
            holder.itemView.setOnClickListener {
                onClick(series)
            }

            // Get purchase status.
            if (OnDemandCatalog.isOwned(series)) {
                // Owned.
                holder.purchaseStatusView.text = context.getString(R.string.owned)
                // Use owned color.
                holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_owned_color))
            } else if (OnDemandCatalog.isRented(series)) {
                // Rented.
                holder.purchaseStatusView.text = context.getString(R.string.rented)
                // Use owned color.
                holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_owned_color))
            } else if (OnDemandCatalog.canRent(series)) {
                // Can rent or buy.
                holder.purchaseStatusView.text = context.getString(R.string.on_demand_buy_or_rent)
                // Use purchasable color.
                holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_purchasable_color))
            } else if (OnDemandCatalog.canPurchase(series)) {
                // Buy only.
                holder.purchaseStatusView.text = context.getString(R.string.buy_string)
                // Use purchasable color.
                holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_purchasable_color))
            } else {
                // Can not purchase.
                holder.purchaseStatusView.visibility = View.INVISIBLE
            }

            // Adjust the item size.
            sizeItem(holder.itemView)
        }

        /**
         * Returns null when the selected image variant is not set. The caller then passes a null
         * URL string together with the placeholder drawable.
         */
        private fun getImageUrl(item: OnDemandSeries): URL? {
            return when(itemSize) {
                "wide" -> item.wideImageUrl
                "narrow" -> item.narrowImageUrl
                "live" -> item.liveImageUrl
                else -> item.standardImageUrl
            }
        }

        /**
         * Cell width and height are fixed for each itemSize. Any value other than wide, narrow or
         * live, including null, gets the standard dimensions, which is the same fallback used in
         * getImageUrl and sizeRecyclerView.
         */
        private fun sizeItem(view: View) {
            when (itemSize) {
                "wide" -> {
                    view.layoutParams.width =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_width)
                    view.layoutParams.height =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                }
                "narrow" -> {
                    view.layoutParams.width =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_width)
                    view.layoutParams.height =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                }
                "live" -> {
                    view.layoutParams.width =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_width)
                    view.layoutParams.height =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height)
                }
                else -> {
                    view.layoutParams.width =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_width)
                    view.layoutParams.height =
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
                }
            }
        }

    }
}
