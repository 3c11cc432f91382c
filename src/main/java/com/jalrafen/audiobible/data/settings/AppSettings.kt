/*
 * Maps named setting keys to Android resource IDs and reads their values through the application
 * context's resources. When a key is unmapped or the lookup fails, each getter returns a fixed
 * default. initialize fills the key map and records build info, and the getters rely on that map.
 * Every getter first asks getSpecialCase, which answers a few keys computed at runtime, and only
 * then falls back to resources. Build info compares the installed version code with the one saved
 * in the "user_settings" preferences on the previous run, then overwrites the saved value.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.os.Build
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication

@Suppress("unused")
class AppSettings private constructor() {
    companion object {
        /**
         * Holds a resource ID per key, of type string, array, integer or bool. The getter must
         * match the resource type: for example, getInt(APP_ID) passes a string resource ID to
         * getInteger, which throws, so the default 0 is returned.
         */
        private lateinit var keyMap: HashMap<String, Int>

        //Merchant library parameters.
        const val APP_ID = "appID"
        const val PUBLIC_KEY = "publicKey"
        const val STORE_CLASS = "storeClass"

        //Store parameters.
        const val STORE_NAME = "storeName"
        const val EXTERNAL_RESOURCE_PROVIDER_CLASS = "externalResourceProviderClass"
        const val SKU_PREFIX = "sku_prefix"

        //Messaging parameters.
        const val MESSAGING_PROVIDER_CLASS = "messaging_provider_class"

        //Text parameters.
        const val BIBLE_TYPE = "bibleType"
        const val FREE_BOOKS = "freeBooks"
        const val DEFAULT_BIBLE = "defaultBible"
        const val DEFAULT_BOOK = "defaultBook"

        //Media parameters.
        const val HAS_HIGH_QUALITY_AUDIO = "hasHighQualityAudio"
        const val HAS_DAILY_READINGS = "hasDailyReadings"

        //Web service parameters.
        const val WEB_SERVICE_APP_NAME = "webServiceAppName"
        const val WEB_SERVICE_AUDIO_METHOD = "webServiceAudioMethod"
        const val WEB_SERVICE_ENDPOINT = "webServiceEndpoint"
        const val WEB_SERVICE_HOST = "webServiceHost"
        const val USER_AGENT = "userAgent"

        //About section items.
        const val ABOUT_ITEMS = "aboutItems"
        const val PLAYLIST_EXTERNAL_LINK = "playlistExternalLink"

        //Misc parameters.
        const val ALLOW_TEXT_IF_LOGGED_IN = "allowTextIfLoggedIn"
        const val FEATURED_ITEMS_ARRAY = "featuredItemsArray"
        const val LIVE_STREAM_TIMEOUT = "liveStreamTimeout"
        const val SHOW_BIBLE_EXTENSIONS_IN_PLAYER_MENU = "showrelatedbibleextensionsinmenu"
        const val SHOW_SERMONS_IN_PLAYER_MENU = "showsermonsinplayermenu"
        const val DISPLAY_DYNAMIC_MENU_ACTIVITY_FIRST = "displaydynamicmenuactivityfirst"
        const val RESOURCE_STORE_CATEGORIES_ONLY = "resourceStoreCategorieOnly"
        const val SKIP_ADDING_BIBLE_ACTIVITY_ON_INIT = "skipaddingbibleactivityoninit"
        const val SERMONS_ARE_PLAYLISTS = "sermonsArePlaylists"
        const val MARK_PLAYLIST_COMPLETE_EARLY = "markPlaylistCompleteEarly"
        const val USE_ON_DEMAND_CATALOG = "useOnDemandCatalog"
        const val ON_DEMAND_API_URL = "onDemandApiUrl"

        //Media content server parameters.
        const val MEDIA_CONTENT_API_URL = "mediaContentApiUrl"
        const val MEDIA_CONTENT_API_APP_ID = "mediaContentApiAppId"

        //Non XML values
        const val APP_UPDATED = "appUpdated"
        const val CURRENT_BUILD = "currentBuild"
        const val CURRENT_VERSION = "currentVersion"
        const val PREVIOUS_BUILD = "previousBuild"
        /**
         * This key and the other non-XML keys have no keyMap entry and are answered only by
         * getSpecialCase; this one always yields false.
         */
        const val LOGIN_REQUIRE_TO_USE_APP = "loginrequiretouseapp"

        //Display parameters.
        const val USE_CHINESE_BACKGROUND_COLORS = "useChineseBackgroundColors"

        /**
         * Set only by setBuildInfo; both build numbers stay 0 until it runs.
         */
        private lateinit var currentVersion: String
        private var currentBuild = 0
        private var previousBuild = 0

        @JvmStatic
        fun initialize() {
            // A new map is created on each call, so calling initialize again rebuilds it and
            // rereads build info.
            keyMap = HashMap()

            keyMap[APP_ID] = R.string.app_id
            keyMap[PUBLIC_KEY] = R.string.publicKey
            keyMap[STORE_CLASS] = R.string.store_class
            keyMap[EXTERNAL_RESOURCE_PROVIDER_CLASS] = R.string.external_resource_provider_class
            keyMap[MESSAGING_PROVIDER_CLASS] = R.string.messaging_provider_class
            keyMap[STORE_NAME] = R.string.store_name
            keyMap[BIBLE_TYPE] = R.string.bible_type
            keyMap[SKU_PREFIX] = R.string.sku_prefix
            keyMap[FREE_BOOKS] = R.array.free_books
            keyMap[DEFAULT_BOOK] = R.integer.default_book
            keyMap[DEFAULT_BIBLE] = R.string.default_bible
            keyMap[HAS_HIGH_QUALITY_AUDIO] = R.bool.has_high_quality_audio
            keyMap[HAS_DAILY_READINGS] = R.bool.has_daily_readings
            keyMap[WEB_SERVICE_APP_NAME] = R.string.web_service_app_name
            keyMap[WEB_SERVICE_AUDIO_METHOD] = R.string.web_service_audio_method
            keyMap[WEB_SERVICE_ENDPOINT] = R.string.web_service_endpoint
            keyMap[WEB_SERVICE_HOST] = R.string.web_service_host
            keyMap[USER_AGENT] = R.string.user_agent
            keyMap[ABOUT_ITEMS] = R.array.about_items
            keyMap[PLAYLIST_EXTERNAL_LINK] = R.string.playlistExternalLink
            keyMap[ALLOW_TEXT_IF_LOGGED_IN] = R.bool.allow_text_if_loggedIn
            keyMap[FEATURED_ITEMS_ARRAY] = R.array.default_featured_items
            keyMap[LIVE_STREAM_TIMEOUT] = R.integer.live_stream_timeout
            keyMap[SHOW_BIBLE_EXTENSIONS_IN_PLAYER_MENU] = R.bool.show_bible_ext_in_player_menu
            keyMap[SHOW_SERMONS_IN_PLAYER_MENU] = R.bool.show_sermons_in_player_menu
            keyMap[DISPLAY_DYNAMIC_MENU_ACTIVITY_FIRST] = R.bool.display_dynamic_menu_activity_first
            keyMap[RESOURCE_STORE_CATEGORIES_ONLY] = R.bool.resource_store_show_categories_only
            keyMap[SKIP_ADDING_BIBLE_ACTIVITY_ON_INIT] = R.bool.skip_adding_bible_activity_on_init
            keyMap[SERMONS_ARE_PLAYLISTS] = R.bool.sermons_are_playlists
            keyMap[MARK_PLAYLIST_COMPLETE_EARLY] = R.bool.mark_playlist_section_complete_early
            keyMap[USE_ON_DEMAND_CATALOG] = R.bool.use_on_demand_catalog
            keyMap[ON_DEMAND_API_URL] = R.string.on_demand_catalog_api_url
            keyMap[MEDIA_CONTENT_API_URL] = R.string.media_content_server_url
            keyMap[MEDIA_CONTENT_API_APP_ID] = R.string.media_content_server_app_id
            keyMap[USE_CHINESE_BACKGROUND_COLORS] = R.bool.use_chinese_background_colors

            // Runs after the map is filled; it saves the current build, so on the next launch
            // previousBuild equals this run's build.
            setBuildInfo()
        }

        @JvmStatic
        fun showPurchaseFlow():Boolean {
            // Reads the resource directly rather than through keyMap, so there is no default and a
            // missing resource throws.
            return BibleApplication.getContext().resources.getBoolean(R.bool.show_purchase_flow)
        }

        @JvmStatic
        fun hasPurchasableContent():Boolean {
            //Same setting as showPurchaseFlow above
            return BibleApplication.getContext().resources.getBoolean(R.bool.show_purchase_flow)
        }

        @JvmStatic
        fun getInt(key: String, defaultValue:Int = 0):Int {
            val specialCase = getSpecialCase(key)
            if (specialCase is Int) return specialCase

            return try {
                BibleApplication.getContext().resources.getInteger(keyMap[key]!!)
                    } catch (e:Exception) {
                        defaultValue
                    }
        }

        @JvmStatic
        fun getBoolean(key: String):Boolean {
            val specialCase = getSpecialCase(key)
            // Special cases are matched by type, so getBoolean(CURRENT_BUILD) skips the Int
            // special case, finds no keyMap entry and returns false.
            if (specialCase is Boolean) return specialCase

            return try {
                BibleApplication.getContext().resources.getBoolean(keyMap[key]!!)
            } catch (e:Exception) {
                false
            }
        }

        @JvmStatic
        fun getString(key: String):String {
            val specialCase = getSpecialCase(key)
            // getString(CURRENT_VERSION) returns the version name read by setBuildInfo; a failed
            // lookup yields an empty string.
            if (specialCase is String) return specialCase

            return try {
                BibleApplication.getContext().resources.getString(keyMap[key]!!)
            } catch (e:Exception) {
                ""
            }
        }

        @JvmStatic
        fun getArray(key: String): TypedArray? {
            val specialCase = getSpecialCase(key)
            if (specialCase is TypedArray) return specialCase

            return try {
                BibleApplication.getContext().resources.obtainTypedArray(keyMap[key]!!)
            } catch (e:Exception) {
                null
            }
        }

        @JvmStatic
        fun getStringArray(key: String):Array<String> {
            val specialCase = getSpecialCase(key)
            // The runtime element type must be String for the special case to be returned as-is;
            // getSpecialCase currently returns no arrays, so this falls through.
            if (specialCase is Array<*> && specialCase.isArrayOf<String>()) {
                @Suppress("UNCHECKED_CAST")
                return specialCase as Array<String>
            }

            return try {
                BibleApplication.getContext().resources.getStringArray(keyMap[key]!!)
            } catch (e:Exception) {
                arrayOf()
            }
        }

        @JvmStatic
        fun getIntArray(key: String):IntArray {
            val specialCase = getSpecialCase(key)
            if (specialCase is IntArray) return specialCase

            return try {
                // Reads an integer-array resource; a wrong type or unknown key yields an empty
                // array.
                BibleApplication.getContext().resources.getIntArray(keyMap[key]!!)
            } catch (e:Exception) {
                intArrayOf()
            }

        }

        //region Special Case Handling
        @JvmStatic
        private fun getSpecialCase(key:String):Any? {
            var value : Any? = null
            // Keys not listed leave value null, which matches none of the getters' type checks, so
            // they fall back to resources.
            when (key) {
                LOGIN_REQUIRE_TO_USE_APP -> value = false
                // True only when the installed build is above the one saved last run. With
                // previous 41 and current 42 this gives true. On first launch previous is 0, so
                // any build above 0 reports an update. If the package lookup failed, current is 0
                // and this gives false.
                APP_UPDATED -> value = currentBuild > previousBuild
                CURRENT_BUILD -> value = currentBuild
                CURRENT_VERSION -> value = currentVersion
                PREVIOUS_BUILD -> value = previousBuild
            }
            return value
        }


        @JvmStatic
        private fun setBuildInfo() {
            val application = BibleApplication.getApplication()
            val prefs = application.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
            // Read before the overwrite below; 0 when nothing was saved yet.
            previousBuild = prefs.getInt("currentBuild",0)
            try {
                val pInfo = BibleApplication.getContext().packageManager.getPackageInfo(BibleApplication.getContext().packageName, 0)
                currentVersion = pInfo.versionName
                currentBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later the long code is narrowed to Int, keeping only its low
                    // 32 bits.
                    pInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode
                }
                // apply saves asynchronously; the saved value becomes previousBuild on the next
                // initialize.
                prefs.edit().putInt("currentBuild", currentBuild).apply()
            }
            catch (e: PackageManager.NameNotFoundException) {
                // No preferences write happens on this path, so the saved build from earlier runs
                // is kept.
                currentVersion = "Unknown"
                currentBuild = 0
            }
        }

        //endregion
    }
}
