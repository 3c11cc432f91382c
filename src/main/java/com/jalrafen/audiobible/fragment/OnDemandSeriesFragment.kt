/*
 * Shows one on-demand series, looked up by an ID from the fragment arguments: banner, title,
 * description, rental status, buy and rent buttons, and an episode list. When the series is found,
 * the fragment registers one local receiver for two billing notifications and re-runs loadSeries
 * on each, so the buttons and tap behaviour follow new purchases. onDestroyView unregisters that
 * receiver. Tapping an episode either starts a purchase or rental through BillingManager or, when
 * access is already held, exchanges the episode for a playable URL and opens a mobile or TV player
 * activity with extras.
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
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.ItemSpacingDecoration

import java.net.URL

import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.onShow

class OnDemandSeriesFragment : Fragment()
{
    companion object {
        /**
         * Argument key under which the caller stores the series ID as an Int.
         */
        internal const val ON_DEMAND_SERIES_ID = "ondemandSeriesId"
    }

    private lateinit var localBroadcastManager : LocalBroadcastManager
    /**
     * Stays null when the catalog has no series for the ID; the player methods use !! because they
     * can only be reached through the adapter that loadSeries builds from a non-null series.
     */
    private var series : OnDemandSeries? = null

    override fun onCreateView
            (
                    inflater : LayoutInflater,
                    container : ViewGroup?,
                    savedInstanceState : Bundle?
            ) : View =
            inflater.inflate(R.layout.fragment_on_demand_series, container,false)

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing arguments bundle falls back to -1, while a bundle that lacks the key yields
        // getInt's default of 0.
        val ID = arguments?.getInt(ON_DEMAND_SERIES_ID) ?: -1
        series = OnDemandCatalog.getSeries(ID)

        // With no matching series the inflated layout is left unpopulated and no billing updates
        // are listened for.
        series?.let {
            localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
            localBroadcastManager.registerReceiver(localBroadcastReceiver,
                    IntentFilter("BillingProductPurchasedNotification"))
            localBroadcastManager.registerReceiver(localBroadcastReceiver,
                    IntentFilter("BillingAllProductsRestoredNotification"))
            loadSeries()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // the receiver is only registered when the series was found
        if (::localBroadcastManager.isInitialized) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
        }
    }

    /**
     * Runs again on each billing broadcast. It re-reads the current series flags and rebinds every
     * view, including a fresh adapter, so the screen moves from purchase mode to playback mode.
     * The receiver is removed in onDestroyView, so requireView is not reached after the view is
     * gone.
     */
    private fun loadSeries() = series?.let { series ->
        //image
        val imageView = requireView().findViewById<FSImageView>(R.id.image_view)
        imageView.setImageURL(series.bannerImageUrl.toString())

        //title
        requireView().findViewById<TextView>(R.id.title_text_view).text = series.name

        //description
        with(requireView().findViewById<TextView>(R.id.description_text_view)) {
            // A null or empty description hides the view; otherwise its text is set.
            when (series.description.isNullOrEmpty()) {
                true -> this.visibility = View.GONE
                false -> this.text = series.description
            }
        }

        //rental info
        with(requireView().findViewById<TextView>(R.id.rental_info_text_view)) {
            // Shown only for an active, unexpired rental. A positive rentalStartedMS selects the
            // first message; otherwise the start-by date and watch period are shown, e.g. "finish
            // within 48 hours" when rentalWatchPeriodHours is 48.
            when (series.isRented && !series.isRentalExpired) {
                true -> {
                    this.visibility = View.VISIBLE
                    this.text = when {
                        (series.rentalStartedMS > 0) ->
                            "Finish watching rental by ${series.rentalStartedDate}"
                        else -> "Start rental by ${series.rentalWatchByDate}, " +
                                "finish within ${series.rentalWatchPeriodHours} hours"
                    }
                }
                false -> this.visibility = View.GONE
            }
        }

        val buttonsContainer = requireView().findViewById<View>(R.id.buttons_container)
        val rentButton = buttonsContainer.findViewById<Button>(R.id.rent_button)
        val buyButton = buttonsContainer.findViewById<Button>(R.id.buy_button)

        // Any kind of access hides the whole container: free, owned, rented or any purchased
        // episode. Otherwise each button is hidden on its own when its price is null or empty, so
        // a series with only a rental price shows only Rent.
        if (!series.isFree && !series.isOwned && !series.isRented && !series.hasPurchasedEpisodes) {
            with(buyButton) {
                val purchasePrice = series.purchasePrice
                if (purchasePrice.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    text = "${getString(R.string.buy_string)} ${series.purchasePrice}"
                    setOnClickListener { purchaseSeries(series) }
                }
            }

            with(rentButton) {
                val rentalPrice = series.rentalPrice
                if (rentalPrice.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    text = "${getString(R.string.rent_string)} ${series.rentalPrice}"
                    setOnClickListener { rentSeries(series) }
                }
            }
        } else {
            // hide buttons
            buttonsContainer.visibility = View.GONE
        }

        with(requireView().findViewById<RecyclerView>(R.id.recycler_view)) {
            // reloading after a purchase must not stack another decoration
            if (itemDecorationCount == 0) {
                addItemDecoration(
                        ItemSpacingDecoration(
                                orientation = RecyclerView.VERTICAL,
                                spacing = resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                                endSpacing = resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)))
            }
            // The click lambda captures series and checks the flags current when this adapter was
            // built. This is why loadSeries replaces the adapter after a billing change.
            adapter = EpisodesAdapter(requireContext(),
                    series.isFree || series.isOwned || series.isRented,
                    series.episodes) { episode ->
                if (!series.isFree && !series.isOwned && !series.isRented &&
                        !episode.isFree && !episode.isOwned && !episode.isRented) {
                    // Without access to the series or the episode, a tap starts billing. With both
                    // SKUs a dialog offers the choice: item 0 buys, item 1 rents. With one SKU
                    // that action starts directly. With neither SKU nothing happens.
                    when {
                        // both options available: let the user choose
                        episode.purchaseSku != null && episode.rentalSku != null ->
                            this@OnDemandSeriesFragment.context?.alertDialog {
                                message = episode.name
                                setItems(arrayOf<CharSequence>(
                                        "${getString(R.string.buy_string)} ${episode.purchasePrice}",
                                        "${getString(R.string.rent_string)} ${episode.rentalPrice}")) { _, which ->
                                    when (which) {
                                        0 -> purchaseEpisode(episode)
                                        1 -> rentEpisode(episode)
                                    }
                                }
                            }?.onShow { }?.show()
                        episode.purchaseSku != null -> purchaseEpisode(episode)
                        episode.rentalSku != null -> rentEpisode(episode)
                    }
                } else {
                    showEpisode(episode)
                }
            }
        }
    }

    /**
     * Looks up the four child views of one row once, so binding does not search the layout again.
     */
    private class EpisodeViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val imageView : FSImageView = itemView.findViewById(R.id.image_view)
        val titleView : TextView = itemView.findViewById(R.id.title_text_view)
        val descriptionView : TextView = itemView.findViewById(R.id.description_text_view)
        val priceView : TextView = itemView.findViewById(R.id.price_text_view)
    }

    /**
     * Binds each episode's thumbnail, name, description and purchase price in list order. Row taps
     * are forwarded to onClick with that episode, so all access decisions stay in the fragment.
     */
    private class EpisodesAdapter(
            context : Context,
            private val seriesOwned : Boolean,
            private val episodes : List<OnDemandEpisode>,
            private val onClick : (OnDemandEpisode) -> Unit)
        : RecyclerView.Adapter<EpisodeViewHolder>()
    {
        private val inflater : LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder
                (
                        parent : ViewGroup,
                        viewType : Int
                ) : EpisodeViewHolder =
                EpisodeViewHolder(inflater.inflate(R.layout.on_demand_series_episode_item, parent, false))
        override fun getItemCount() = episodes.size
        override fun onBindViewHolder(holder : EpisodeViewHolder, position : Int) {
            with(episodes[position]) {
                // The placeholder drawable is passed alongside the thumbnail URL for the image
                // view to use.
                holder.imageView.setImageURL(thumbnailUrl.toString(), R.drawable.on_demand_episode_placeholder)
                holder.titleView.text = name
                holder.descriptionView.text = description
                holder.priceView.text = purchasePrice
                // The listener is reset on every bind so a recycled holder never keeps the
                // previous episode's click target.
                holder.itemView.setOnClickListener { onClick(this) }
            }
        }
    }

    /**
     * The URL arrives through the exchangeUrl callback. A null URL returns from the callback
     * without opening anything; otherwise DeviceUtils.isTv picks the TV or mobile path.
     */
    private fun showEpisode(episode : OnDemandEpisode) =
            OnDemandCatalog.exchangeUrl(episode) { url ->
                when {
                    DeviceUtils.isTv() ->
                        showEpisodeTV(episode, url ?: return@exchangeUrl)
                    else ->
                        showEpisodeMobile(episode, url ?: return@exchangeUrl)
                }
            }

    /**
     * Audio-only series send the URL as audioURL, with a placeholder image that prefers the
     * episode thumbnail over the series standard image; other series send videoURL. rentalId
     * carries the series rental SKU only when the series itself is rented, and captions are added
     * when the episode has them.
     */
    private fun showEpisodeMobile(episode : OnDemandEpisode, url : URL) {
        val intent = Intent(requireContext(), MediaPlayerActivity::class.java)

        intent.putExtra("mediaTitle",
                series!!.name)

        if (series!!.audioOnly) {
            intent.putExtra("audioURL",
                    url.toString())
            (episode.thumbnailUrl ?: series!!.standardImageUrl)?.let {
                intent.putExtra("placeHolderImageURL",
                        it.toString())
            }
        } else {
            intent.putExtra("videoURL",
                    url.toString())
        }

        if (series!!.isRented) {
            intent.putExtra("rentalId",
                    series!!.rentalSku)
        }

        episode.captionsUrl?.let {
            intent.putExtra("captionsFileURL",
                    it.toString())
        }

        startActivity(intent)
    }

    /**
     * Packs name, summary, stream URL and subtitle URL into one MediaItem extra and adds the
     * episode ID under startTimeKey. audioOnly chooses the audio or video TV activity.
     */
    private fun showEpisodeTV(episode : OnDemandEpisode, url : URL) {
        val mediaItem = MediaItem().apply {
            name = episode.name
            summary = episode.description
            setURL(url.toString())
            subtitleFileUrl = episode.captionsUrl?.toString()
        }

        val intent = when (series!!.audioOnly) {
            true -> intentForTVAudioPlayback()
            false -> intentForTVVideoPlayback()
        }

        if (series!!.isRented) {
            intent.putExtra("rentalId",
                    series!!.rentalSku)
        }

        intent.putExtra("startTimeKey",
                episode.id)

        intent.putExtra("mediaItem",
                mediaItem)

        startActivity(intent)
    }

    private fun intentForTVAudioPlayback() =
            Intent(requireContext(), TvAudioPlaybackActivity::class.java)

    private fun intentForTVVideoPlayback() =
            Intent(requireContext(), TvVideoPlaybackActivity::class.java)

    /**
     * purchaseEpisode and rentEpisode differ only in which SKU goes to requestPurchase. This
     * fragment refreshes only when one of its registered billing broadcasts arrives.
     */
    internal fun purchaseEpisode(episode : OnDemandEpisode) {
        BillingManager.manager().requestPurchase(
                episode, episode.purchaseSku, requireContext())
    }

    internal fun rentEpisode(episode : OnDemandEpisode) {
        BillingManager.manager().requestPurchase(
                episode, episode.rentalSku, requireContext())
    }

    /**
     * Ignores the intent's contents: either action triggers a full reload. It is created once with
     * the fragment, so the same instance is registered and unregistered.
     */
    private val localBroadcastReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context : Context, intent : Intent) {
            loadSeries()
        }
    }

    /**
     * The series-level counterparts pass the series itself as the purchased item, with its own
     * purchase or rental SKU.
     */
    private fun purchaseSeries(series : OnDemandSeries) {
        BillingManager.manager().requestPurchase(
                series, series.purchaseSku, requireContext())
    }

    private fun rentSeries(series : OnDemandSeries) {
        BillingManager.manager().requestPurchase(
                series, series.rentalSku, requireContext())
    }
}
