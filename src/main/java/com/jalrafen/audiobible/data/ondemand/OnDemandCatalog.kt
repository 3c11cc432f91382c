/*
 * Loads an on-demand media catalog from a JSON web API on a background thread into shared
 * thread-safe lists and a map keyed by series id, and answers ownership, price, search and
 * URL-exchange queries from that cached data. load() starts fetchCatalog, which empties all four
 * collections and rebuilds categories, series and episodes. It registers every item that has a
 * SKU-derived id with the billing manager, and sends one local broadcast before the fetch and
 * another after a successful one. search and exchangeUrl each make one HTTP call on a new thread
 * and post their result to the main looper. search only returns series already in the map, so it
 * depends on an earlier successful load.
 */
package com.jalrafen.audiobible.data.ondemand

import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * A single shared instance, so its collections are read from the UI thread while a background
 * thread rebuilds them.
 */
object OnDemandCatalog {
    /**
     * Broadcast only after a successful fetch, so a failed load sends the loading action with no
     * matching loaded action.
     */
    const val ON_DEMAND_CATALOG_LOADED = "ondemandCatalogLoaded"
    const val ON_DEMAND_CATALOG_LOADING = "ondemandCatalogLoading"

    /**
     * Volatile so that writes from the loading thread are visible to callers of isLoading and load
     * on other threads.
     */
    @Volatile
    private var loading = false
    /**
     * Holds OnDemandCategory and OnDemandAd objects in display order, with the featured category
     * first when there is one.
     */
    private val items: MutableList<Any> = CopyOnWriteArrayList()
    private val categoriesAll: MutableList<OnDemandCategory> = CopyOnWriteArrayList()
    private val seriesAll: MutableList<OnDemandSeries> = CopyOnWriteArrayList()
    /**
     * Keeps the first series parsed for each id, and later categories listing the same id reuse
     * that object.
     */
    private val seriesIdMap: MutableMap<Int, OnDemandSeries> = ConcurrentHashMap()

    private val logger = LoggerFactory.getLogger(OnDemandCatalog::class.java)

    val isLoading: Boolean
        get() = loading

    val catalog: List<Any>
        get() = items.filter { !((it is OnDemandCategory) && (it.seriesForPurchase.size <= 0)) }

    val categories: MutableList<OnDemandCategory>
        get() {
            // Returns the backing list itself, so callers see it emptied and refilled during a
            // reload.
            return categoriesAll
        }

    val series: MutableList<OnDemandSeries>
        get() {
            return seriesAll
        }

    fun getSeries(id: Int): OnDemandSeries? {
        // Returns null for unknown ids, and for every id while a reload has cleared the map.
        return seriesIdMap.get(id)
    }

    fun isOwned(series: OnDemandSeries): Boolean {
        // Checks the series flag first, then only the first episode's flag, so a series with no
        // episodes and no flag of its own is not owned.
        return if (series.isOwned) true else series.episodes.firstOrNull()?.isOwned == true
    }

    fun isRented(series: OnDemandSeries): Boolean {
        return if (series.isRented) true else series.episodes.firstOrNull()?.isRented == true
    }

    fun canPurchase(series: OnDemandSeries): Boolean {
        // A price counts only when non-null and non-empty; for example, a series price of "" with
        // a first-episode price of "0.99" still returns true.
        var price = series.purchasePrice
        if (price != null && price.isNotEmpty()) {
            return true
        } else {
            price = series.episodes.firstOrNull()?.purchasePrice
            return price != null && price.isNotEmpty()
        }
    }

    fun canRent(series: OnDemandSeries): Boolean {
        var price = series.rentalPrice
        if (price != null && price.isNotEmpty()) {
            return true
        } else {
            price = series.episodes.firstOrNull()?.rentalPrice
            return price != null && price.isNotEmpty()
        }
    }

    /**
     * completion runs only after an HTTP 200 response that parses, and on any error it is not
     * called at all.
     */
    fun search(query: String, completion: (String, List<OnDemandSeries>) -> Unit) {
        fun task() {
            val url = createApiUrl("search", "query", query)
            try {
                val http = url.openConnection() as HttpURLConnection
                if (http.responseCode != HttpURLConnection.HTTP_OK) {
                    logger.error("failed to get ondemand search results: ${http.responseCode} - ${http.responseMessage}")
                } else {
                    // Each result needs an integer "id", and ids missing from the loaded map or
                    // offering no free, purchase or rental option are dropped, keeping the
                    // server's order.
                    val data = JSONArray(FileUtils.read(http.inputStream))
                    val series = mutableListOf<OnDemandSeries>()
                    for (i in 0 until data.length()) {
                        val o = data.getJSONObject(i)
                        val id = o.getInt("id")
                        val s = getSeries(id)
                        if (s != null) {
                            if (s.isFree || canPurchase(s) || canRent(s)) {
                                series.add(s)
                            }
                        }
                    }
                    // Posting to the main looper makes completion run on the UI thread, and the
                    // query is passed back so callers can match late results to the query that
                    // produced them.
                    Handler(Looper.getMainLooper()).post {
                        completion(query, series)
                    }
                }
            } catch (ex: JSONException) {
                // Listed before the general Exception handler because JSONException is also an
                // Exception and would otherwise never be reached here.
                logger.error("ondemand serach json error", ex)
            } catch (ex: Exception) {
                logger.error("error fetching ondemand search results", ex)
            }
        }

        thread(block = ::task)
    }

    fun exchangeUrl(episode: OnDemandEpisode, completion: (URL?) -> Unit) {
        // A negative sourceId needs no exchange, so completion runs at once on the caller's thread
        // with the stored source, which may be null.
        if (episode.sourceId < 0) {
            completion(episode.source);
            return;
        }

        fun task() {
            try {
                val urlData = JSONObject()
                // receipt and downloadToken are sent as empty strings when absent, so the body
                // always carries all three keys.
                urlData.put("url", "${episode.source}")
                urlData.put("receipt", episode.receipt ?: "")
                urlData.put("downloadToken", episode.downloadToken ?: "")

                // The endpoint is built from two settings plus the episode's sourceId.
                val urlString = "${AppSettings.getString("mediaContentApiUrl")}/${AppSettings.getString("mediaContentApiAppId")}/${episode.sourceId}"
                val http = NetworkUtils.createUrlConnection(urlString, NetworkHelper.getUserAgent())
                http.setRequestMethod("POST");
                http.setDoInput(true);
                http.setDoOutput(true);
                http.setRequestProperty("Accept", "application/json");
                http.setRequestProperty("Content-Type", "application/json");
                // Uses the character count, which matches the byte count because writeBytes below
                // writes one byte per character.
                http.setRequestProperty("Content-Length", urlData.toString().length.toString());
                http.setUseCaches(false);
                http.connect();
            
                // The body must be written before responseCode is read, since reading the response
                // sends the request.
                val os = DataOutputStream(http.outputStream);
                os.writeBytes(urlData.toString());
                os.flush();
                os.close();
            
                if (http.responseCode != HttpURLConnection.HTTP_OK) {
                    logger.error("failed to exchange url ${episode.source} : ${http.responseCode} - ${http.responseMessage}")
                } else {
                    val data = JSONObject(FileUtils.read(http.inputStream))
                    // A response without a "url" field produces no callback.
                    if (data.has("url")) {
                        Handler(Looper.getMainLooper()).post {
                            val url = data.get("url") as String
                            completion(URL(url))
                        }
                    }
                }
            } catch (ex: Exception) {
                logger.error("failed to exchange url ${episode.source} : ${ex.localizedMessage}");
            }
        }

        thread(block = ::task)
    }

    fun load() {
        // Returns early while a load is running, and the flag is set before the thread starts so
        // an immediate second call also returns.
        if (loading) {
            return
        }
        loading = true

        thread(block = ::loadTask)
    }

    private fun loadTask() {
        fetchCatalog()
    }

    private fun fetchCatalog() {
        loading = true
        sendBroadcast(ON_DEMAND_CATALOG_LOADING)
        var featuredCategory: OnDemandCategory? = null
        // Counts the non-featured categories added so far, which decides where ads are inserted.
        var adMod = 0;
        val adSeries = mutableListOf<OnDemandAd>()

        // Clearing up front means readers see empty collections for the whole fetch, and they stay
        // empty if the fetch fails.
        items.clear()
        categoriesAll.clear()
        seriesAll.clear()
        seriesIdMap.clear()

        val url = createApiUrl("categories")
        try {
            val http = NetworkUtils.createUrlConnection(url.toString(), NetworkHelper.getUserAgent())
            http.connect()

            if (http.responseCode != HttpURLConnection.HTTP_OK) {
                logger.error("failed to get ondemand catalog: ${http.responseCode} - ${http.responseMessage}")
            } else {
                val data = JSONObject(FileUtils.read(http.inputStream))
                // Ads are queued in server order and taken from the front as categories are added.
                val ads = data.optJSONArray("ads")
                if (ads != null && ads.length() > 0) {
                    for (i in 0 until ads.length()) {
                        val adj = ads.getJSONObject(i)
                        val ad = OnDemandAd()
                        ad.imageUrl = createUrl(optString(adj, "image"))
                        ad.linkUrl = createUrl(optString(adj, "link"))
                        adSeries.add(ad)
                    }
                }
                val categories = data.optJSONArray("categories")
                if (categories != null && categories.length() > 0) {
                    for (i in 0 until categories.length()) {
                        val categoryJson = categories.getJSONObject(i)
                        val category = OnDemandCategory()
                        category.id = categoryJson.optInt("id", -1)
                        category.title = optString(categoryJson, "title")
                        // Categories with a null itemSize, or with no series, are left out of the
                        // catalog entirely.
                        category.itemSize = optString(categoryJson, "itemSize")?.lowercase(Locale.ROOT)
                        val programs = categoryJson.optJSONArray("programs")
                        if (programs != null && programs.length() > 0) {
                            for (j in 0 until programs.length()) {
                                val programJson = programs.getJSONObject(j)

                                val program = OnDemandSeries()
                                program.seriesId = programJson.optInt("id", -1)
                                // SKUs are lowercased with the root locale so the result does not
                                // depend on the device language.
                                program.purchaseSku = optString(programJson, "buySku")?.lowercase(Locale.ROOT);
                                program.rentalSku = optString(programJson, "rentSku")?.lowercase(Locale.ROOT);
                                program.rentalPeriodDays = programJson.optInt("rentPeriod", 0)
                                program.rentalWatchPeriodHours = programJson.optInt("rentWatchPeriod", 0)
                                program.name = optString(programJson, "title")
                                program.description = optString(programJson, "description")
                                program.audioOnly = programJson.optBoolean("audioOnly")
                                program.isLive = programJson.optBoolean("isLive")
                                program.standardImageUrl = createUrl(optString(programJson, "standardImage"))
                                program.narrowImageUrl = createUrl(optString(programJson, "narrowImage"))
                                program.wideImageUrl = createUrl(optString(programJson, "wideImage"))
                                program.liveImageUrl = createUrl(optString(programJson, "liveImage"))
                                program.featuredImageUrl = createUrl(optString(programJson, "featuredImage"))
                                program.bannerImageUrl = createUrl(optString(programJson, "bannerImage"))
                                program.source = optString(programJson, "source")
                                // The id comes from the rental SKU, else the purchase SKU, with
                                // "_buy" removed; for example, purchaseSku "abc_buy" with no
                                // rentSku gives "abc". A series with an id and source "catalog" is
                                // rentable only with a rental SKU. Any other source makes it free,
                                // with or without an id. A "catalog" series with no id is neither
                                // free nor rentable.
                                program.id = (program.rentalSku ?: program.purchaseSku)?.replace("_buy", "")
                                if (program.id != null) {
                                    if (program.source == "catalog") {
                                        program.isRentable = program.rentalSku != null
                                    } else {
                                        program.isFree = true;
                                    }
                                } else if (program.source != "catalog") {
                                    program.isFree = true;
                                }

                                // Duplicates are matched on seriesId, whose default is -1, so
                                // every program without an "id" collapses into the first one; a
                                // reused series keeps its first episode list and the duplicate's
                                // episodes are never parsed.
                                val existingProgram = seriesIdMap[program.seriesId]
                                if (existingProgram != null) {
                                    category.series.add(existingProgram)
                                } else {
                                    category.series.add(program)
                                    seriesAll.add(program)
                                    seriesIdMap[program.seriesId] = program
                                    // Only series with a SKU-derived id are marked external and
                                    // registered for billing.
                                    if (program.id != null) {
                                        program.setIsExternalResource(true)
                                        BillingManager.manager().registerProduct(program)
                                    }

                                    val episodes = programJson.optJSONArray("episodes")
                                    if (episodes != null && episodes.length() > 0) {
                                        for (k in 0 until episodes.length()) {
                                            val episodeJson = episodes.getJSONObject(k)

                                            val episode = OnDemandEpisode()
                                            episode.episodeId = episodeJson.optInt("id", -1)
                                            episode.purchaseSku = optString(episodeJson, "buySku")?.lowercase(Locale.ROOT);
                                            episode.rentalSku = optString(episodeJson, "rentSku")?.lowercase(Locale.ROOT);
                                            episode.rentalPeriodDays = episodeJson.optInt("rentPeriod", 0)
                                            episode.rentalWatchPeriodHours = episodeJson.optInt("rentWatchPeriod", 0)
                                            episode.name = optString(episodeJson, "title")
                                            episode.description = optString(episodeJson, "description")
                                            episode.thumbnailUrl = createUrl(optString(episodeJson, "thumbnail"))
                                            episode.captionsUrl = createUrl(optString(episodeJson, "captions"))
                                            episode.source = createUrl(optString(episodeJson, "source"))
                                            // A missing sourceId defaults to -1, which makes
                                            // exchangeUrl hand back the source URL unchanged.
                                            episode.sourceId = episodeJson.optInt("sourceId", -1)
                                            episode.videoId = optString(episodeJson, "videoId")
                                            episode.id = (episode.rentalSku ?: episode.purchaseSku)?.replace("_buy", "")
                                            if (episode.id != null) {
                                                episode.setIsExternalResource(true)
                                                BillingManager.manager().registerProduct(episode)
                                            }

                                            program.episodes.add(episode)
                                        }
                                    }
                                }
                            }
                        }

                        if (category.series.size > 0 && category.itemSize != null) {
                            // If several categories are "featured", the last one wins; it never
                            // enters categoriesAll and gets no ad slot.
                            if (category.itemSize == "featured") {
                                featuredCategory = category
                            } else {
                                items.add(category)

                                categoriesAll.add(category)
                                // an ad is placed after every third category
                                ++adMod
                                // With five ads and seven categories, ads follow the 3rd and 6th
                                // categories and the other three go to the end.
                                if (adMod % 3 == 0 && adSeries.size > 0) {
                                    items.add(adSeries.removeAt(0))
                                }
                            }
                        }
                    }
                }
                if (featuredCategory != null) {
                    // Inserted only after the loop so the featured category comes before every
                    // other item.
                    items.add(0, featuredCategory)
                }
                if (adSeries.size > 0) {
                    items.addAll(adSeries);
                }
                // Cleared before refreshing prices and broadcasting, so receivers of the loaded
                // action already see isLoading as false.
                loading = false
                BillingManager.manager().refreshPrices(true)
                sendBroadcast(ON_DEMAND_CATALOG_LOADED);
            }
        } catch (ex: JSONException) {
            logger.error("ondemand catalog json error", ex)
        } catch (ex: Exception) {
            logger.error("error fetching ondemand catalog", ex);
        }

        // Also reached after errors, so a failed fetch still lets the next load() start.
        loading = false;
    }

    private fun createApiUrl(action: String, param: String? = null, value: String? = null): URL {
        // The language parameter follows the device's default locale at the time of each call.
        var urlString = "${AppSettings.getString("onDemandApiUrl")}/$action?key=YOUR_API_KEY&language=${Locale.getDefault().language}"
        if (param != null && value != null) {
            // The value is URL-encoded as UTF-8 and appended only when both param and value are
            // given; for example, query "a b" becomes "&query=a+b".
            val encodedValue = URLEncoder.encode(value, "utf-8")
            urlString += "&${param}=${encodedValue}"
        }
        // createUrl returns null only for null input, so the non-null assertion holds, but a
        // malformed base URL setting still throws MalformedURLException.
        return createUrl(urlString)!!
    }

    private fun createUrl(url: String?): URL? {
        // A malformed string throws MalformedURLException, which the calling method's general
        // Exception handler catches.
        return if (url != null) URL(url) else null
    }

    // JSON null is returned as null instead of the text "null"
    private fun optString(json: JSONObject, key: String): String? {
        // isNull is also true for a missing key, so an absent key gives null as well.
        return if (json.isNull(key)) null else json.optString(key)
    }
    
    private fun sendBroadcast(action: String) {
        val intent = Intent(action)
        // Sent through the application context, so only receivers registered in this process with
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
    }
}
