/*
 * Describes one on-demand series as a billing Product carrying image links, live and audio-only
 * flags, and its episodes.
 */
package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL

class OnDemandSeries : Product() {
    var seriesId: Int = -1
    var isLive: Boolean = false
    var standardImageUrl: URL? = null
    var bannerImageUrl: URL? = null
    var featuredImageUrl: URL? = null
    var liveImageUrl: URL? = null
    var narrowImageUrl: URL? = null
    var wideImageUrl: URL? = null
    var source: String? = null
    var episodes: MutableList<OnDemandEpisode> = mutableListOf()
    var audioOnly: Boolean = false

    /**
     * True when any episode is owned or rented; an empty episode list gives false.
     */
    val hasPurchasedEpisodes: Boolean
        get() = episodes.any { it.isOwned || it.isRented }
}
