package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.util.DeviceUtils
import com.google.gson.Gson
import java.util.Locale

/**
 * This class handles persistent user settings. It uses much simpler syntax than the standard
 * Android shared preferences, and it uses a single combined file rather than having multiple
 * preference files. It also provides a notification when a user setting is changed via broadcast
 * intent.
 */
class UserSettings private constructor() {
    /**
     * All state and members are static, and the constructor is private, so the class is never
     * instantiated.
     */
    companion object {
        // All of the user setting keys.
        const val FAST_PICKER_DISPLAY_MODE = "fastPickerDisplayMode"
        const val TEXT_FONT = "font"
        const val TEXT_FONT_SIZE = "fontSize"
        const val TEXT_COLOR = "textColor"
        const val APPEARANCE = "appearance"
        const val CURRENT_VERSE_TEXT_COLOR = "currentVerseTextColor"
        const val CURRENT_VERSE_INDICATOR_COLOR = "currentVerseIndicatorColor"
        const val CURRENT_VERSE_INDICATOR_STYLE = "currentVerseIndicatorStyle"
        const val TEXT_BACKGROUND_COLOR = "textBackgroundColor"
        const val MULTI_COLUMN_ENABLED = "multicolumn"
        const val KEEP_SCREEN_ON_ENABLED = "disableAutoScreenLock"
        const val HIDE_UI_ENABLED = "autoHideUI"
        const val CURRENT_BIBLE = "currentBible"
        const val PREFERRED_LANGUAGE = "preferredLanguage"
        const val AUDIO_FORMAT = "audioFormat"
        const val HIGH_QUALITY_AUDIO_ENABLED = "useHighQualityAudio"
        const val AUTO_DOWNLOAD_AUDIO_ENABLED = "autoDownload"
        const val PLAY_CHAPTER_INTRO_ENABLED = "playChapterExtras"
        const val AUTO_CHECK_FOR_NEW_BIBLE_CONTENT = "autoCheckForNewBibleContent"
        const val PLAYLIST_SECTION_END_PROMPT_ENABLED = "promptBetweenPlaylistSections"
        const val PLAYLIST_END_REPEAT_ENABLED = "repeatPlaylists"
        const val CONTENT_SYNC_ENABLED = "contentSyncEnabled"
        const val CONTENT_LAST_SYNC_TIME = "lastSyncTime"
        const val CONTENT_SYNC_PLAYLISTS = "contentSyncPlaylists"
        const val CONTENT_SYNC_BOOKMARKS = "contentSyncBookmarks"
        const val CONTENT_SYNC_READING_POSITION = "contentSyncReadingPosition"
        const val CONTENT_SYNC_HIGHLIGHTS = "contentSyncHighlights"
        const val CONTENT_SYNC_NOTES = "contentSyncNotes"
        const val CONTENT_SYNC_TAGS = "contentSyncTags"
        const val SHOW_PLAYER_NOTIFICATIONS = "showPlayerNotifications"
        const val SHOW_DOWNLOAD_STATUS_NOTIFICATIONS = "showDownloadStatusNotifications"
        const val CURRENT_POSITION = "currentBiblePosition"
        const val CURRENT_RANGE = "currentRange"
        const val CURRENT_RANGE_INDEX = "currentRangeIndex"
        const val PLAYER_MODE = "currentPlaybackState"
        const val CURRENT_PLAYLIST = "currentPlaylist"
        const val CURRENTLY_SELECTED_BIBLE_VERSE = "currentlySelectedBibleVerse"
        const val SECOND_SCREEN_TEXT_POSITION = "secondScreenTextPosition"
        const val USE_VIDEO_COMPAT_PLAYBACK = "useCompatVideoPlayback"
        const val NEW_APP_LANGUAGE = "new_app_language"
        const val USER_CONTENT_DATABASE_VERSION = "userContentDatabaseVersion"
        const val PREVIOUS_LANGUAGE = "previousLanguage"

        /**
         * Existing settings are read from this file name. Renaming it starts from empty defaults.
         */
        const val USER_SETTINGS_PREFERENCES_NAME = "user_settings"
        const val USER_SETTINGS_CHANGED_SETTING = "userSettingsChangedSettings"
        const val APP_LANGUAGE_CHANGED = "app_language_changed"
        const val APP_UPDATE_STARTED = "AppUpdateStarted"

        // The broadcast intent that is sent when a user setting changes
        const val ACTION_USER_SETTINGS_CHANGED = "userSettingsChanged"

        private lateinit var _preferences: SharedPreferences
        private lateinit var _changeListener: SharedPreferences.OnSharedPreferenceChangeListener

        // region Public methods -----------------------------------------------------------------------

        @JvmStatic
        fun initialize() {
            // This must run before any getter or setter, because the lateinit preferences field
            // throws UninitializedPropertyAccessException until it is set.
            loadPreferences()
        }

        /**
         * Gets an [Int] user setting.
         *
         * @param key The key to get.
         * @return The [Int] to get or -1 if the setting hasn't been set.
         */
        @JvmStatic
        fun getInt(key: String) = getInt(key, -1)

        /**
         * Gets an [Int] user setting.
         *
         * @param key The key to get.
         * @param defaultValue The value to return if the setting hasn't been set.
         * @return The [Int] to get or [defaultValue] if the setting hasn't been set.
         */
        @JvmStatic
        fun getInt(key: String, defaultValue: Int) = _preferences.getInt(key, defaultValue)

        /**
         * Sets an [Int] user setting.
         *
         * @param key The key to set. If it already exists, it will be overwritten.
         * @param value The [Int] to set.
         */
        @JvmStatic
        fun setInt(key: String, value: Int): Boolean {
            // commit() writes to disk synchronously on the calling thread and returns false if the
            // write fails. Every setter here commits one key at a time, so each call sends its own
            // change broadcast.
            return _preferences.edit()
                .putInt(key, value)
                .commit()
        }

        /**
         * Gets a [Long] user setting.
         *
         * @param key The key to get.
         * @return The [Long] to get or -1 if the setting hasn't been set.
         */
        @JvmStatic
        fun getLong(key: String) = getLong(key, -1)

        /**
         * Gets a [Long] user setting.
         *
         * @param key The key to get.
         * @param defaultValue The value to return if the setting hasn't been set.
         * @return The [Long] to get or [defaultValue] if the setting hasn't been set.
         */
        @JvmStatic
        fun getLong(key: String, defaultValue: Long) = _preferences.getLong(key, defaultValue)

        /**
         * Sets a [Long] user setting.
         *
         * @param key The key to set. If it already exists, it will be overwritten.
         * @param value The [Long] to set.
         */
        @JvmStatic
        fun setLong(key: String, value: Long): Boolean {
            return _preferences.edit()
                .putLong(key, value)
                .commit()
        }

        /**
         * Gets a [Double] user setting.
         *
         * @param key The key to get.
         * @return The [Double] to get or 0.0 if the setting hasn't been set.
         */
        @JvmStatic
        fun getDouble(key: String) = getDouble(key, 0.0)

        /**
         * Gets a [Double] user setting.
         *
         * @param key The key to get.
         * @param defaultValue The value to return if the setting hasn't been set.
         * @return The [Double] to get or [defaultValue] if the setting hasn't been set.
         */
        @JvmStatic
        fun getDouble(key: String, defaultValue: Double): Double {
            // SharedPreferences has no double type, so the value is kept as its raw IEEE 754 bit
            // pattern in a Long. The default goes through toBits() so that a missing key converts
            // back to exactly defaultValue. For example, 1.0 is stored as 4607182418800017408. A
            // plain Long written under the same key would be read back as bits, not as a number.
            return Double.fromBits(_preferences.getLong(key, defaultValue.toBits()))
        }

        /**
         * Sets a [Double] user setting.
         *
         * @param key The key to set. If it already exists, it will be overwritten.
         * @param value The [Double] to set.
         */
        @JvmStatic
        fun setDouble(key: String, value: Double): Boolean {
            return _preferences.edit()
                .putLong(key, value.toBits())
                .commit()
        }

        /**
         * Gets a [Boolean] user setting.
         *
         * @param key The key to get.
         * @return The [Boolean] to get or false if the setting hasn't been set.
         */
        @JvmStatic
        fun getBoolean(key: String) = getBoolean(key, false)

        /**
         * Gets a [Boolean] user setting.
         *
         * @param key The key to get.
         * @param defaultValue The value to return if the setting hasn't been set.
         * @return The [Boolean] to get or [defaultValue] if the setting hasn't been set.
         */
        @JvmStatic
        fun getBoolean(key: String, defaultValue: Boolean) = _preferences.getBoolean(key, defaultValue)

        /**
         * Sets a [Boolean] user setting.
         *
         * @param key The key to set. If it already exists, it will be overwritten.
         * @param value The [Boolean] to set.
         */
        @JvmStatic
        fun setBoolean(key: String, value: Boolean): Boolean {
            return _preferences.edit()
                .putBoolean(key, value)
                .commit()
        }

        /**
         * Gets a [String] user setting.
         *
         * @param key The key to get.
         * @return The [String] to get or null if the setting hasn't been set.
         */
        @JvmStatic
        fun getString(key: String) = getString(key, null)

        /**
         * Gets a [String] user setting.
         *
         * @param key The key to get.
         * @param defaultValue The value to return if the setting hasn't been set.
         * @return The [String] to get or [defaultValue] if the setting hasn't been set.
         */
        @JvmStatic
        fun getString(key: String, defaultValue: String?) = _preferences.getString(key, defaultValue)

        /**
         * Sets a [String] user setting.
         *
         * @param key The key to set. If it already exists, it will be overwritten.
         * @param value The [String] to set or null to clear the setting.
         */
        @JvmStatic
        fun setString(key: String, value: String?): Boolean {
            // Passing null to putString removes the key, which is how a null value clears the
            // setting.
            return _preferences.edit()
                .putString(key, value)
                .commit()
        }

        /**
         * Gets an object stored as a JSON-encoded string.
         * @param key The key to get.
         * @param type The object type class.
         * @param defaultValue The default value or null if the setting doesn't exist.
         */
        @JvmStatic
        @JvmOverloads
        fun <T> getObject(key:String, type: Class<T>, defaultValue: T? = null): T? {
            val json = getString(key)
            // A missing key returns defaultValue, but a stored string that is not valid JSON for
            // the type throws instead of falling back.
            return if (json != null) Gson().fromJson(json, type) else defaultValue
        }

        /**
         * Sets an object as a JSON-encoded string.
         * @param key The key to set.
         * @param obj The object value to set.
         */
        @JvmStatic
        fun setObject(key:String, obj: Any): Boolean {
            val json = Gson().toJson(obj)
            return setString(key, json)
        }

        /**
         * Sets the text settings back to default.
         */
        @JvmStatic
        fun resetTextSettings() {
            // Forcing overwrites every text setting, even ones the user chose. Each write sends a
            // separate change broadcast.
            setTextDefaults(force = true)
        }

        // endregion

        // region Private methods ----------------------------------------------------------------------

        private fun loadPreferences() {
            _preferences =
                BibleApplication.getContext().getSharedPreferences(
                    USER_SETTINGS_PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )

            // The defaults are written before migration, so any legacy value found in the default
            // preferences overwrites the matching default.
            setDefaults()
            migrateLegacySettings()

            // The listener is registered only after defaults and migration are done, so none of
            // those startup writes send a change broadcast.
            _changeListener =
                SharedPreferences.OnSharedPreferenceChangeListener { _, key -> notifyChange(key) }

            // SharedPreferences holds registered listeners weakly. Keeping the listener in a field
            // is what stops it from being collected and silently unregistered.
            _preferences.registerOnSharedPreferenceChangeListener(_changeListener)
        }

        private fun setDefaults() {
            // Each default is written only when the key is absent, so a value the user has set is
            // never replaced here.
            if (!_preferences.contains(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT)) {
                setBoolean(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT, true)
            }

            if (!_preferences.contains(AUTO_DOWNLOAD_AUDIO_ENABLED)) {
                setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, false)
            }

            if (!_preferences.contains(AUDIO_FORMAT)) {
                setString(AUDIO_FORMAT, "mp3")
            }

            if (!_preferences.contains(HIGH_QUALITY_AUDIO_ENABLED)) {
                setBoolean(HIGH_QUALITY_AUDIO_ENABLED, false)
            }

            if (!_preferences.contains(HIDE_UI_ENABLED)) {
                setBoolean(HIDE_UI_ENABLED, true)
            }

            if (!_preferences.contains(PLAY_CHAPTER_INTRO_ENABLED)) {
                setBoolean(PLAY_CHAPTER_INTRO_ENABLED, true)
            }

            if (!_preferences.contains(MULTI_COLUMN_ENABLED)) {
                // Multi-column layout starts enabled on tablets and disabled elsewhere.
                setBoolean(MULTI_COLUMN_ENABLED, DeviceUtils.isTablet())
            }

            if (!_preferences.contains(KEEP_SCREEN_ON_ENABLED)) {
                setBoolean(KEEP_SCREEN_ON_ENABLED, false)
            }

            if (!_preferences.contains(PLAYLIST_SECTION_END_PROMPT_ENABLED)) {
                setBoolean(PLAYLIST_SECTION_END_PROMPT_ENABLED, false)
            }

            if (!_preferences.contains(PLAYLIST_END_REPEAT_ENABLED)) {
                setBoolean(PLAYLIST_END_REPEAT_ENABLED, false)
            }

            if (!_preferences.contains(CONTENT_SYNC_ENABLED)) {
                setBoolean(CONTENT_SYNC_ENABLED, true)
            }

            if (!_preferences.contains(CONTENT_SYNC_PLAYLISTS)) {
                setBoolean(CONTENT_SYNC_PLAYLISTS, true)
            }

            if (!_preferences.contains(CONTENT_SYNC_BOOKMARKS)) {
                setBoolean(CONTENT_SYNC_BOOKMARKS, true)
            }

            if (!_preferences.contains(CONTENT_SYNC_READING_POSITION)) {
                setBoolean(CONTENT_SYNC_READING_POSITION, false)
            }

            if (!_preferences.contains(CONTENT_SYNC_HIGHLIGHTS)) {
                setBoolean(CONTENT_SYNC_HIGHLIGHTS, true)
            }

            if (!_preferences.contains(CONTENT_SYNC_NOTES)) {
                setBoolean(CONTENT_SYNC_NOTES, true)
            }

            if (!_preferences.contains(CONTENT_SYNC_TAGS)) {
                setBoolean(CONTENT_SYNC_TAGS, true)
            }

            if (!_preferences.contains(SHOW_PLAYER_NOTIFICATIONS)) {
                setBoolean(SHOW_PLAYER_NOTIFICATIONS, true)
            }

            if (!_preferences.contains(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS)) {
                setBoolean(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS, true)
            }

            // The selected verse is seeded from the saved current position. Without one, it uses
            // AppSettings' default book with 0 for the other two fields.
            if (!_preferences.contains(CURRENTLY_SELECTED_BIBLE_VERSE)) {
                val currentPosition = getObject(CURRENT_POSITION, BiblePosition::class.java)
                val initialPosition =
                    currentPosition ?: BiblePosition(AppSettings.getInt("defaultBook"), 0, 0)
                setObject(CURRENTLY_SELECTED_BIBLE_VERSE, initialPosition)
            }

            if (!_preferences.contains(SECOND_SCREEN_TEXT_POSITION)) {
                setString(SECOND_SCREEN_TEXT_POSITION, "middle")
            }

            if (!_preferences.contains(USE_VIDEO_COMPAT_PLAYBACK)) {
                // Use compat playback only on devices that can't use ExoPlayer
                val useCompatVideoPlayback = !DeviceUtils.supportsExoPlayer()
                setBoolean(USE_VIDEO_COMPAT_PLAYBACK, useCompatVideoPlayback)
            }

            if (!_preferences.contains(APPEARANCE)) {
                setObject(APPEARANCE, AppearanceStyle.SYSTEM)
            }

            // Without force, only text settings that are missing are filled in, so user choices
            // survive restarts.
            setTextDefaults(force = false)
        }

        private fun setTextDefaults(force: Boolean) {
            if (force || !_preferences.contains(TEXT_FONT)) {
                setString(TEXT_FONT, "sans-serif")
            }

            if (force || !_preferences.contains(TEXT_FONT_SIZE)) {
                setInt(
                    TEXT_FONT_SIZE, when (DeviceUtils.isTablet()) {
                        // The font size defaults to 22 on tablets and 16 on other devices.
                        true -> 22
                        false -> 16
                    }
                )
            }

            if (force || !_preferences.contains(TEXT_COLOR)) {
                setInt(TEXT_COLOR, ContextCompat.getColor(BibleApplication.getContext(),R.color.black_color))
            }

            if (force || !_preferences.contains(TEXT_BACKGROUND_COLOR)) {
                setInt(
                    TEXT_BACKGROUND_COLOR, when (AppSettings.getBoolean("useChineseBackgroundColors")) {
                        true -> ContextCompat.getColor(
                            BibleApplication.getContext(),
                            R.color.cn_cream_color
                        )

                        else -> ContextCompat.getColor(BibleApplication.getContext(), R.color.white_color)
                    }
                )
            }

            if (force || !_preferences.contains(CURRENT_VERSE_TEXT_COLOR)) {
                setInt(CURRENT_VERSE_TEXT_COLOR, ContextCompat.getColor(BibleApplication.getContext(),R.color.black_color))
            }

            if (force || !_preferences.contains(CURRENT_VERSE_INDICATOR_COLOR)) {
                setInt(CURRENT_VERSE_INDICATOR_COLOR, ContextCompat.getColor(BibleApplication.getContext(),R.color.gray_color))
            }

            if (force || !_preferences.contains(CURRENT_VERSE_INDICATOR_STYLE)) {
                setInt(CURRENT_VERSE_INDICATOR_STYLE, 1)
            }
        }

        // Migrates legacy shared preferences to user settings
        private fun migrateLegacySettings() {
            val defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(BibleApplication.getContext())
            val editor = defaultSharedPreferences.edit()
            var startBiblePosition: BiblePosition? = null
            var endBiblePosition: BiblePosition? = null

            // Every key in the legacy file is queued for removal, including keys that no case
            // recognises. A later run therefore only sees keys written there since this one.
            defaultSharedPreferences.all.keys.forEach {
                when (it) {
                    "multicolumn" -> setBoolean(
                        MULTI_COLUMN_ENABLED,
                        defaultSharedPreferences.getBoolean(it, false)
                    )

                    "disableAutoScreenLock" -> setBoolean(
                        KEEP_SCREEN_ON_ENABLED,
                        defaultSharedPreferences.getBoolean(it, false)
                    )

                    "currentPlaybackState" -> setInt(
                        PLAYER_MODE,
                        defaultSharedPreferences.getInt(it, 0)
                    )
                    "currentBiblePosition" -> {
                        // An empty or malformed value yields no position and leaves
                        // CURRENT_POSITION unchanged. A part that is not a number throws
                        // NumberFormatException.
                        val position = convertPositionSetting(defaultSharedPreferences.getString(it, "")!!)
                        if (position != null) setObject(CURRENT_POSITION, position)
                    }

                    "currentRangeIndex" -> setInt(
                        CURRENT_RANGE_INDEX,
                        defaultSharedPreferences.getInt(it, 0)
                    )
                    "currentPlaylist" -> setString(
                        CURRENT_PLAYLIST,
                        defaultSharedPreferences.getString(it, null)
                    )
                    "fontSize" -> setInt(TEXT_FONT_SIZE, defaultSharedPreferences.getInt(it, 0))

                    "startBiblePosition" -> startBiblePosition =
                        convertPositionSetting(defaultSharedPreferences.getString(it, "")!!)
                    "endBiblePosition" -> endBiblePosition =
                        convertPositionSetting(defaultSharedPreferences.getString(it, "")!!)
                    "useHighQualityAudio" -> setBoolean(
                        HIGH_QUALITY_AUDIO_ENABLED,
                        defaultSharedPreferences.getBoolean(it, false)
                    )
                    "autoDownload" -> setBoolean(
                        AUTO_DOWNLOAD_AUDIO_ENABLED, defaultSharedPreferences.getBoolean(it, false)
                    )
                    "playChapterExtras" -> setBoolean(
                        PLAY_CHAPTER_INTRO_ENABLED,
                        defaultSharedPreferences.getBoolean(it, false)
                    )
                    "audioFormat" -> setString(AUDIO_FORMAT, defaultSharedPreferences.getString(it, ""))
                    "promptBetweenPlaylistSections" -> setBoolean(
                        PLAYLIST_SECTION_END_PROMPT_ENABLED, defaultSharedPreferences.getBoolean(it, false)
                    )
                    "contentSyncEnabled" -> setBoolean(
                        CONTENT_SYNC_ENABLED, defaultSharedPreferences.getBoolean(it, true)
                    )
                    "contentSyncPlaylists" -> setBoolean(
                        CONTENT_SYNC_PLAYLISTS, defaultSharedPreferences.getBoolean(it, true)
                    )
                    else -> {
                        // Renames saved playlist section and index keys
                        if (it.endsWith("SavedPlaylistSection")){
                            // For example, "fooSavedPlaylistSection" becomes "foo_section", and
                            // "fooSavedPlaylistIndex" becomes "foo_item".
                            setInt(it.replace("SavedPlaylistSection","_section"),
                                defaultSharedPreferences.getInt(it, 0))
                        } else if (it.endsWith("SavedPlaylistIndex")) {
                            setInt(it.replace("SavedPlaylistIndex","_item"),
                                defaultSharedPreferences.getInt(it, 0))
                        }
                    }
                }

                editor.remove(it) // migration complete
            }

            // The range is written only when both endpoints were found and parsed. It is stored as
            // a JSON array of two positions.
            if (startBiblePosition != null && endBiblePosition != null) {
                setObject(CURRENT_RANGE, arrayOf(startBiblePosition, endBiblePosition))
            }

            // All removals are applied together once the loop ends. Every value copied above has
            // already been committed to the user settings file.
            editor.apply()
        }

        private fun convertPositionSetting(setting:String): BiblePosition? {
            val parts = setting.split(",")
            // The value must be exactly three comma-separated integers. For example, "1,2,3" gives
            // BiblePosition(1, 2, 3), while "" splits into one part and gives null.
            return if (parts.size == 3) BiblePosition(parts[0].toInt(),parts[1].toInt(),parts[2].toInt())
                else null
        }

        /**
         * The broadcast is local, so only receivers in this process get it. The changed key is
         * carried in the USER_SETTINGS_CHANGED_SETTING extra.
         */
        private fun notifyChange(key: String) {
            val intent = Intent(ACTION_USER_SETTINGS_CHANGED)
            intent.putExtra(USER_SETTINGS_CHANGED_SETTING, key)
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
        }

        @JvmStatic
        fun removeSetting(settingKey: String) {
            // Unlike the setters, removal uses apply(), so it returns before the disk write
            // finishes and reports no result.
            _preferences.edit()
                .remove(settingKey)
                .apply()
        }

        // Preferred locale
        @JvmStatic
        fun getPreferredLocale(): Locale {
            val langCode = getString(PREFERRED_LANGUAGE)
            // A missing or empty tag falls back to the device's default locale.
            return if (langCode.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(langCode)
        }

        @JvmStatic
        fun setPreferredLocale(locale: Locale) {
            // The outgoing language is saved before it is replaced. apply() updates the in-memory
            // values at once, so the reads below already see the new tag. Each apply() also fires
            // the change listener.
            _preferences.edit()
                .putString(PREVIOUS_LANGUAGE, getPreferredLocale().toLanguageTag())
                .apply()

            _preferences.edit()
                .putString(PREFERRED_LANGUAGE, locale.toLanguageTag())
                .apply()

            // This is false when the same locale is set again, so no language broadcast is sent
            // and the per-language flags are kept.
            if (getPreferredLocale()!=getPreviousLocale()) {

                // This action is separate from ACTION_USER_SETTINGS_CHANGED and carries the new
                // language tag in NEW_APP_LANGUAGE.
                val intent = Intent(APP_LANGUAGE_CHANGED)
                intent.putExtra(NEW_APP_LANGUAGE,getPreferredLocale().toLanguageTag())
                LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)

                // Reset user settings related to language
                recommendedBibleSetForAppLanguage = ""
                askedToInstallBibleForAppLanguage = ""
            }
        }

        // Previous locale
        @JvmStatic
        fun getPreviousLocale(): Locale {
            val langCode = getString(PREVIOUS_LANGUAGE)
            // With no saved previous language, this returns the preferred locale, so the two
            // compare equal.
            return if (langCode.isNullOrEmpty()) getPreferredLocale() else Locale.forLanguageTag(langCode)
        }

        // Recommended Bibles
        @JvmStatic
        var recommendedBibleSetForAppLanguage: String?
            get() {
                // The value is stored per language under the language tag. For example, a French
                // (France) locale reads "alreadySetRecommendedBible_fr-FR".
                val langCode = getPreferredLocale().toLanguageTag()
                return getString("alreadySetRecommendedBible_$langCode")
            }
            set(bibleId) {
                val langCode = getPreferredLocale().toLanguageTag()
                setString("alreadySetRecommendedBible_$langCode",bibleId)
            }

        // Bible install asking
        @JvmStatic
        var askedToInstallBibleForAppLanguage: String?
            get() {
                // This is stored per language in the same way, for example
                // "alreadyAskedToInstallBible_fr-FR".
                val langCode = getPreferredLocale().toLanguageTag()
                return getString("alreadyAskedToInstallBible_$langCode")
            }
            set(bibleId) {
                val langCode = getPreferredLocale().toLanguageTag()
                setString("alreadyAskedToInstallBible_$langCode",bibleId)
            }

        // endregion
    }
}
