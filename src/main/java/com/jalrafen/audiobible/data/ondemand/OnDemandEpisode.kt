/*
 * Extends the billing Product with one on-demand episode's video, thumbnail, source and caption
 * links; both numeric ids default to -1.
 */
package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL

class OnDemandEpisode : Product() {
    var videoId: String? = null
    var thumbnailUrl: URL? = null
    var source: URL? = null
    var captionsUrl: URL? = null
    var episodeId: Int = -1
    var sourceId: Int = -1
}
