/*
 * Keeps the current organization's settings and the app's default-organization settings as strings
 * in one private SharedPreferences file, and builds the cached dynamic menu from them. The
 * companion's init block runs once, on first use of the class. It first seeds the defaults from
 * the bundled raw menu if no default timestamp is stored. It then copies the defaults into the
 * current-organization fields if no org ID is stored, and finally builds the menu. Every getter
 * reads through getString, which turns a missing or empty value into null, and every setter writes
 * through setString, which stores null as an empty string, so a null written reads back as null.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context.MODE_PRIVATE
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import java.io.IOException
import org.json.JSONException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrganizationSettings {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(OrganizationSettings::class.java)

        /**
         * Name of the single preferences file that holds every key below; all reads and writes
         * open this same file.
         */
        private const val ORG_SETTINGS = "ORG_SETTINGS"

        private const val OrgSettingsUserCanChangeOrgKey = "OrgSettingsUserCanChangeOrgKey"

        /**
         * Keys for the default organization: revertToEmbeddedDefaultOrg fills them, and
         * resetToDefaultOrg copies them into the current-organization keys.
         */
        private const val OrgSettingsDynamicMenuDefaultsKey = "OrgSettingsDynamicMenuDefaultsKey"
        private const val OrgSettingsDynamicMenuDefaultsTimestampKey = "OrgSettingsDynamicMenuDefaultsTimestampKey"
        private const val OrgSettingsDynamicMenuDefaultImageKey = "OrgSettingsDynamicMenuDefaultImageKey"
        private const val OrgSettingsDynamicMenuDefaultsDescription = "OrgSettingsDynamicMenuDefaultsDescription"
        private const val OrgSettingsDefaultOrgSmallImageKey = "OrgSettingsDefaultOrgSmallImageKey"
        private const val OrgSettingsDefaultOrgNameKey = "OrgSettingsDefaultOrgNameKey"
        private const val OrgSettingsDefaultAppWebPlaylistsKey = "OrgSettingsDefaultAppWebPlaylistsKey"
        private const val OrgSettingsDefaultBook = "OrgSettingsDefaultBook"

        /**
         * Keys for the organization currently in use.
         */
        private const val OrgSettingsOrgID = "OrgSettingsOrgID"
        private const val OrgSettingsOrgName = "OrgSettingsOrgName"
        private const val OrgSettingsOrgSmallImage = "OrgSettingsOrgSmallImage"
        private const val OrgSettingsOrgDynamicMenuImage = "OrgSettingsOrgDynamicMenuImage"
        /**
         * The stored key text differs from the constant's name; changing the text would leave
         * menus already saved under the old key unread.
         */
        private const val OrgSettingsOrgDynamicMenu = "OrgSettingsOrgMenu"
        private const val OrgSettingsOrgTimestamp = "OrgSettingsOrgTimestamp"
        private const val OrgSettingsOrgDescription = "OrgSettingsOrgDescription"
        private const val OrgSettingsOrgPlaylist = "OrgSettingsOrgPlaylist"

        /**
         * A current-organization value with no default counterpart; resetToDefaultOrg does not
         * clear it.
         */
        private const val OrgPolicyUrl = "policyUrl"

        // declared before the init block so the loaded menu is not overwritten afterwards
        private var menu: DynamicMenu? = null

        init {
            // A null default timestamp means the defaults were never seeded, because
            // revertToEmbeddedDefaultOrg always writes a non-empty timestamp.
            if (getOrganizationDefaultTimestamp() == null) {
                // no defaults
                revertToEmbeddedDefaultOrg()
            }

            //  only reset to default if the org ID is null
            if (getOrganizationID() == null) {
                // This runs after seeding so that the copied defaults exist; an existing org ID,
                // even one for another organization, is kept.
                resetToDefaultOrg()
            }

            // Runs even when neither branch above ran, so the cache is filled on first access.
            loadMenu()
        }

        @JvmStatic
        fun revertToEmbeddedDefaultOrg() {
            // This is null if the resource could not be read; it is then stored as an empty
            // string, which later reads back as null.
            val dynamicMenuJson = loadMenuFromResource()
            setOrganizationDefaultName(BibleApplication.getContext().getString(R.string.app_name_full))
            setOrganizationDefaultDynamicMenu(dynamicMenuJson)
            // The "Resources" marker is not an http or https link, so isURL returns false for it.
            setOrganizationDefaultDynamicMenuImageUrl("Resources")
            setOrganizationDefaultSmallImageUrl("Resources")
            // Any non-empty value works here, because init only checks the timestamp for null.
            setOrganizationDefaultTimestamp("00000000")
            // The default description and default playlist URL are left as they were.
            setOrganizationDefaultBook(null)
            // Rebuilds the menu from the default JSON just stored.
            loadMenu()
        }

        @JvmStatic
        fun resetToDefaultOrg() {
            // The ID "default" makes loadMenu pass the default menu along with the organization
            // menu.
            setOrganizationID("default")
            setOrganizationName(getOrganizationDefaultName())
            // An empty description reads back as null.
            setOrganizationDescription("")
            setOrganizationSmallUrlImage(getOrganizationDefaultSmallImageUrl())
            setOrganizationDynamicMenu(getOrganizationDefaultDynamicMenu())
            setOrganizationDynamicMenuImage(getOrganizationDefaultDynamicMenuImageUrl())
            setOrganizationTimestamp(getOrganizationDefaultTimestamp())
            // The default playlist URL is never set in this class's seeding, so this may copy
            // null, which is stored as an empty string.
            setOrganizationPlaylistLink(getOrganizationDefaultPlaylistUrl())
            // Clears the current default book.
            setOrganizationDefaultBook(null)

            loadMenu()
        }

        @JvmStatic
        fun getDynamicMenu(): DynamicMenu? {
            // Returns the cached menu, which is null only if building the first menu in loadMenu
            // has never succeeded.
            return menu
        }

        /**
         * The menu is first built from the default JSON. If a user is logged in and an
         * organization menu is stored, it is replaced: with org ID "default" the default menu is
         * passed as a second argument, and for any other ID, including null, the organization JSON
         * is used alone.
         */
        @JvmStatic
        fun loadMenu() {
            // start from the stored default menu
            var dynamicMenuJson = getOrganizationDefaultDynamicMenu()
                ?: // create default menu from resources
                loadMenuFromResource()

            // A JSONException from the first constructor keeps the previously cached menu. One
            // from a later constructor keeps the default-only menu already assigned.
            try {
                // Create menu
                menu = DynamicMenu(dynamicMenuJson)

                // See if we are logged in
                val loginManager = Managers.get(LoginManager::class.java)
                // If no LoginManager is registered, or nobody is logged in, only the default menu
                // is used.
                if (loginManager != null && loginManager.isLoggedIn()) {
                    // See if there is an organization menu
                    val orgID = getOrganizationID()
                    dynamicMenuJson = getOrganizationDynamicMenu()
                    if (dynamicMenuJson != null && dynamicMenuJson.isNotEmpty()) {
                        // For a null orgID this nullable equals returns false, so the
                        // organization-only branch is taken.
                        menu = if (orgID.equals("default", false)) {
                            DynamicMenu(dynamicMenuJson, menu) // Use default
                        } else {
                            DynamicMenu(dynamicMenuJson)  // Just use the org
                        }
                    }
                }
            } catch (ex: JSONException) {
                // keep whatever menu was built so far
            }
        }

        @JvmStatic
        fun canUserChangeOrg(): Boolean {
            // Read from a bundled boolean resource, not from the preferences file, so setters here
            // cannot change it.
            return BibleApplication.getContext().resources.getBoolean(R.bool.user_can_change_org)
        }

        @JvmStatic
        private fun loadMenuFromResource(): String? {
            try {
                return FileUtils.read(BibleApplication.getContext().resources.openRawResource(R.raw.dynamic_menu))
            } catch (e: IOException) {
                logger.error("Error reading dynamic menu from resources", e)
            }
            // Reached only after an IOException, which is logged; callers must handle null.
            return null
        }

        @JvmStatic
        private fun getString(key: String): String? {
            val preferences = BibleApplication.getContext().getSharedPreferences(ORG_SETTINGS, MODE_PRIVATE)
            // Example: a stored "" and a missing key both give null, so callers never see an empty
            // string.
            return preferences.getString(key, null)?.takeIf { it.isNotEmpty() } // returns null if empty or does not exist
        }

        @JvmStatic
        private fun setString(key: String, value: String?) {
            val preferences = BibleApplication.getContext().getSharedPreferences(ORG_SETTINGS, MODE_PRIVATE)
            val editor = preferences.edit().apply {
                // Null becomes "" so that getString's empty-to-null rule restores it as null.
                putString(key, value ?: "")
            }
            // The apply call writes to disk in the background, but the new value is visible at
            // once to later reads of the same preferences file.
            editor.apply()
        }

        @JvmStatic
        fun getOrganizationID(): String? {
            return getString(OrgSettingsOrgID)
        }

        @JvmStatic
        fun setOrganizationID(orgID: String?) {
            setString(OrgSettingsOrgID, orgID)
        }

        @JvmStatic
        fun getOrganizationName(): String? {
            return getString(OrgSettingsOrgName)
        }

        @JvmStatic
        fun setOrganizationName(orgName: String?) {
            setString(OrgSettingsOrgName, orgName)
        }

        @JvmStatic
        fun getOrganizationDescription(): String? {
            return getString(OrgSettingsOrgDescription)
        }

        @JvmStatic
        fun setOrganizationDescription(orgDescription: String?) {
            setString(OrgSettingsOrgDescription, orgDescription)
        }

        @JvmStatic
        fun getOrganizationSmallUrlImage(): String? {
            return getString(OrgSettingsOrgSmallImage)
        }

        @JvmStatic
        fun setOrganizationSmallUrlImage(orgSmallImageUrl: String?) {
            setString(OrgSettingsOrgSmallImage, orgSmallImageUrl)
        }

        @JvmStatic
        fun getOrganizationTimestamp(): String? {
            return getString(OrgSettingsOrgTimestamp)
        }

        @JvmStatic
        fun setOrganizationTimestamp(orgTimestamp: String?) {
            setString(OrgSettingsOrgTimestamp, orgTimestamp)
        }

        @JvmStatic
        fun getOrganizationDynamicMenu(): String? {
            return getString(OrgSettingsOrgDynamicMenu)
        }

        @JvmStatic
        fun setOrganizationDynamicMenu(menu: String?) {
            setString(OrgSettingsOrgDynamicMenu, menu)
        }

        @JvmStatic
        fun getOrganizationDynamicMenuImage(): String? {
            return getString(OrgSettingsOrgDynamicMenuImage)
        }

        @JvmStatic
        fun setOrganizationDynamicMenuImage(menuImageLink: String?) {
            setString(OrgSettingsOrgDynamicMenuImage, menuImageLink)
        }

        @JvmStatic
        fun getOrganizationPlaylistLink(): String? {
            return getString(OrgSettingsOrgPlaylist)
        }

        @JvmStatic
        fun setOrganizationPlaylistLink(playlistLink: String?) {
            setString(OrgSettingsOrgPlaylist, playlistLink)
        }

        /**
         * Stored under a plain key in the same file.
         */
        @JvmStatic
        fun getOrganizationPolicyLink(): String? {
            return getString(OrgPolicyUrl)
        }

        @JvmStatic
        fun setOrganizationPolicyLink(policyLink: String?) {
            setString(OrgPolicyUrl, policyLink)
        }

        @JvmStatic
        fun getOrganizationDefaultDynamicMenuImageUrl(): String? {
            return getString(OrgSettingsDynamicMenuDefaultImageKey)
        }

        @JvmStatic
        fun setOrganizationDefaultDynamicMenuImageUrl(menuImageUrl: String?) {
            setString(OrgSettingsDynamicMenuDefaultImageKey, menuImageUrl)
        }

        /**
         * This default is not seeded by revertToEmbeddedDefaultOrg, so it stays null until a
         * caller sets it.
         */
        @JvmStatic
        fun getOrganizationDefaultPlaylistUrl(): String? {
            return getString(OrgSettingsDefaultAppWebPlaylistsKey)
        }

        @JvmStatic
        fun setOrganizationDefaultPlaylistUrl(playlistUrl: String?) {
            setString(OrgSettingsDefaultAppWebPlaylistsKey, playlistUrl)
        }

        @JvmStatic
        fun getOrganizationDefaultName(): String? {
            return getString(OrgSettingsDefaultOrgNameKey)
        }

        @JvmStatic
        fun setOrganizationDefaultName(orgName: String?) {
            setString(OrgSettingsDefaultOrgNameKey, orgName)
        }

        @JvmStatic
        fun getOrganizationDefaultDescription(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsDescription)
        }

        @JvmStatic
        fun setOrganizationDefaultDescription(orgDescription: String?) {
            setString(OrgSettingsDynamicMenuDefaultsDescription, orgDescription)
        }

        @JvmStatic
        fun getOrganizationDefaultSmallImageUrl(): String? {
            return getString(OrgSettingsDefaultOrgSmallImageKey)
        }

        @JvmStatic
        fun setOrganizationDefaultSmallImageUrl(orgSmallImageUrl: String?) {
            setString(OrgSettingsDefaultOrgSmallImageKey, orgSmallImageUrl)
        }

        @JvmStatic
        fun getOrganizationDefaultTimestamp(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsTimestampKey)
        }

        @JvmStatic
        fun setOrganizationDefaultTimestamp(orgTimestamp: String?) {
            setString(OrgSettingsDynamicMenuDefaultsTimestampKey, orgTimestamp)
        }

        @JvmStatic
        fun getOrganizationDefaultDynamicMenu(): String? {
            return getString(OrgSettingsDynamicMenuDefaultsKey)
        }

        @JvmStatic
        fun setOrganizationDefaultDynamicMenu(menu: String?) {
            setString(OrgSettingsDynamicMenuDefaultsKey, menu)
        }

        @JvmStatic
        fun getOrganizationDefaultBook(): String? {
            return getString(OrgSettingsDefaultBook)
        }

        @JvmStatic
        fun setOrganizationDefaultBook(book: String?) {
            setString(OrgSettingsDefaultBook, book)
        }

        @JvmStatic
        fun isURL(imageUrl: String?): Boolean {
            return imageUrl?.startsWith("http://") == true || imageUrl?.startsWith("https://") == true
        }
    }
}
