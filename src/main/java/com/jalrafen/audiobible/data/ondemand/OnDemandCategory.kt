/*
 * Holds a titled category of on-demand series and works out which of them can be offered for sale.
 */
package com.jalrafen.audiobible.data.ondemand

class OnDemandCategory {

    var id = -1
    var title: String? = null
    var itemSize: String? = null
    var series: MutableList<OnDemandSeries> = mutableListOf()

    /**
     * A series is kept if it, or any of its episodes, is free or has a non-empty purchase or
     * rental price.
     */
    val seriesForPurchase: List<OnDemandSeries>
        get() = series.filter {
            it.isFree ||
                !it.purchasePrice.isNullOrEmpty()  ||
                !it.rentalPrice.isNullOrEmpty() ||
                it.episodes.any {
                    it.isFree ||
                        !it.purchasePrice.isNullOrEmpty() ||
                        !it.rentalPrice.isNullOrEmpty()

                }
        }
}
