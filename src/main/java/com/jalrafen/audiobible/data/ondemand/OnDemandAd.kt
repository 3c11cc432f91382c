package com.jalrafen.audiobible.data.ondemand

import java.net.URL

/**
 * An advertising banner placed between the catalog's categories.
 */
class OnDemandAd {
    var imageUrl: URL? = null
    var linkUrl: URL? = null
}
