/*
 * Builds the home screen as a scrollable grid of menu tiles and turns taps on those tiles, or on
 * menu-type push notifications, into screens, web pages, purchases and playback. The grid comes
 * from the organization's DynamicMenu: updateGrid picks a column count from the layout style and
 * builds a GridAdapter. The adapter flattens banners, an optional resume-playlist row and every
 * section's buttons into one GridItem list that GridSpanLookup sizes and GridItemDecoration
 * spaces. Taps go back through OnActionClickListener to performAction, which runs login, purchase
 * and URL-exchange checks before dispatching on the action string. Local broadcasts rebuild the
 * grid, and the broadcast receiver and audio helper are set up in onViewCreated and released in
 * onDestroy.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.DailyReadingsActivity
import com.jalrafen.audiobible.activity.DynamicMenuActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity
import com.jalrafen.audiobible.activity.FeedbackActivity
import com.jalrafen.audiobible.activity.ItemsListActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandStoreActivity
import com.jalrafen.audiobible.activity.PurchaseActivity
import com.jalrafen.audiobible.activity.ResourceStoreActivity
import com.jalrafen.audiobible.activity.ResourceStoreCategoriesActivity
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity
import com.jalrafen.audiobible.activity.SermonsActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.app.AudioServiceHelper
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.billing.PackageData
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenu.LayoutStyle
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.menu.DynamicMenuSection
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.BitmapUtils
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.util.VerseUtils
import com.jalrafen.audiobible.widget.BannerRotatorView
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.PercentageIndicatorView

import java.net.HttpURLConnection
import java.util.Calendar

import kotlin.concurrent.thread

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DynamicMenuFragment : Fragment() {
    //region PRIVATE FIELDS
    internal val _logger: Logger = LoggerFactory.getLogger(DynamicMenuActivity::class.java)
    /**
     * Assigned only in onViewCreated when the activity is not finishing, so onDestroy must check
     * isInitialized before unregistering it.
     */
    private lateinit var _localBroadcastReceiver: LocalBroadcastReceiver
    /**
     * Connected in onViewCreated and disconnected in onDestroy; showNowPlaying asks it whether its
     * audio type is loaded before opening the now-playing screen.
     */
    private val _audioServiceHelper = AudioServiceHelper(null, "resourceAudio")
    //endregion

    internal enum class AuthenticationState {
        // Chooses which action/value pair of a DynamicMenuAction runs: Authenticated takes the
        // auth-success pair, Failed the auth-fail pair, and None the plain action and value.
        Authenticated, Failed, None
    }

    //region STATIC FIELDS
    companion object {
        private const val DEFAULT_BANNER_NAME = "default"
    }
    //endregion

    //region Fragment Overides
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dynamic_menu, container, false)
    }

    /**
     * Runs after the host activity exists, so the activity's launch intent can be inspected for a
     * notification to act on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registers the fragment for the options menu; onCreateOptionsMenu then inflates its menu
        // resource.
        this.setHasOptionsMenu(true)
        val intent = requireActivity().intent
        processIntent(intent)
    }

    /**
     * Sets up the grid, broadcast listeners and audio connection once the view exists; all of it
     * is skipped while the activity is finishing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!requireActivity().isFinishing) {
            // Recomputes horizontal padding on every layout pass, because the centring in
            // updateGridPadding depends on the recycler view's current width.
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGridPadding() }
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
            _localBroadcastReceiver = LocalBroadcastReceiver()
            // One receiver is registered once per action name; each of these broadcasts that
            // LocalBroadcastReceiver handles rebuilds the whole menu.
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("UserOrgUpdatedNotification"))
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("playerPositionUpdated"))
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("resourcesLoaded"))
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("BillingProductPurchasedNotification"))
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("BillingProductRestoredNotification"))
            localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("bibleChanged"))
            // Builds the grid straight away from the stored menu, before any broadcast arrives.
            updateMenu()
            _audioServiceHelper.Connect(requireActivity(), null)
        }
    }

    /**
     * Handles a launch intent that came from a remote notification: acts on its data, then sends
     * an analytics event. Intents that are not remote notifications are ignored.
     */
    private fun processIntent(intent: Intent) {
        if (FSMessageProvider.isRemoteNotification(intent)) {
            val messageDetails = FSMessageProvider.getNotificationData(intent)
            // The action is cleared on the activity's own intent before the notification data is
            // acted on.
            intent.action = null
            if (messageDetails != null) {
                _logger.info(messageDetails.toString())
                processNotificationAction(messageDetails)
                // The analytics label is the notification title unless a non-empty "tracker-tag"
                // entry is present, which takes its place.
                var trackingTag = messageDetails["title"]
                val tag: String? = messageDetails["tracker-tag"]
                if (tag != null && tag.isNotEmpty()) {
                    trackingTag = tag
                }
                AnalyticsTracker.Tracker().sendEventWithCategory("remote notification", "open", trackingTag, 0)
            } else {
                _logger.error("invalid notification data.")
            }
        }
    }

    /**
     * Only notifications whose "type" equals "menuaction", ignoring case, run anything; the whole
     * map becomes a DynamicMenuAction and goes through the same checks as a tile tap.
     */
    private fun processNotificationAction(messageDetails: HashMap<String, String>) {
        val action: String? = messageDetails["type"]
        if (action != null && action.equals("menuaction", true)) {
            performAction(DynamicMenuAction(messageDetails))
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * When the fragment becomes visible again, restores the dynamic-menu header in MainActivity
     * and records the screen view; the safe cast skips the header in any other host.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val mainActivity: MainActivity? = requireActivity() as? MainActivity
            mainActivity?.setTitleView(R.layout.dynamic_menu_header)
            LoginManager.manager().track("dynamic_menu_displaying")
            AnalyticsTracker.Tracker().setScreenName("Dynamic Menu")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.dummy, menu)
    }

    /**
     * Clears banners and grid views, unregisters the receiver if it was registered, and
     * disconnects the audio helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.findViewById<BannerRotatorView>(R.id.dynamic_menu_banner_rotator)?.removeBanners()
        activity?.findViewById<RecyclerView>(R.id.dynamic_menu_recycler_view)?.removeAllViews()
        if (this::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver)
        }
        _audioServiceHelper.Disconnect(requireContext())
    }
    //endregion

    private fun updateMenu() {
        updateGrid()
    }

    private fun getUsableSku(testSku: String): String {
        return BillingManager.manager().getStoreId(testSku)
    }

    /**
     * Rebuilds the grid from the stored DynamicMenu; if none is stored the grid is left as it is.
     * A fresh adapter and layout manager are made on every call, so each broadcast-driven update
     * replaces all items.
     */
    private fun updateGrid() {
        val dynamicMenu = OrganizationSettings.getDynamicMenu()
        if (dynamicMenu != null) {
            val layoutStyle = dynamicMenu.layoutStyle
            // LARGE and WIDE each read their own column-count resource; any other style uses the
            // default count.
            val columnCount = when (layoutStyle) {
                DynamicMenu.LayoutStyle.LARGE -> resources.getInteger(R.integer.dynamic_menu_section_item_large_column_count)
                DynamicMenu.LayoutStyle.WIDE -> resources.getInteger(R.integer.dynamic_menu_section_item_wide_column_count)
                else -> resources.getInteger(R.integer.dynamic_menu_section_item_column_count)
            }
            val gridLayoutManager = GridLayoutManager(requireActivity(), columnCount)
            val recyclerView = requireActivity().findViewById<RecyclerView>(R.id.dynamic_menu_recycler_view)
            val adapter = createAdapter()
            // The adapter is filled before it is attached; each setter rebuilds its item list.
            adapter.setBanners(dynamicMenu.getBanners())
            adapter.setSections(dynamicMenu.getSections(), layoutStyle)
            adapter.showCurrentPlaylist(canResumePlaylist())
            // The span lookup must use the same column count as the layout manager so that
            // full-width rows span every column.
            gridLayoutManager.setSpanSizeLookup(GridSpanLookup(adapter, columnCount))
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = adapter
            // Removes every existing decoration first; without this, each rebuild would add
            // another decoration and the spacing would grow.
            while (recyclerView.itemDecorationCount > 0) {
                recyclerView.removeItemDecorationAt(0)
            }
            // The top offset for each tile is half the large spacing resource; the other half
            // comes from the bottom padding set in updateGridPadding.
            recyclerView.addItemDecoration(GridItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2))
        }
    }

    /**
     * Sets the recycler view's padding for the menu's layout style; it does nothing when no menu
     * is stored or the view is not yet available.
     */
    private fun updateGridPadding() {
        val dynamicMenu = OrganizationSettings.getDynamicMenu()
        val fragmentView = view
        val recyclerView: RecyclerView? = fragmentView?.findViewById(R.id.dynamic_menu_recycler_view)
        if (dynamicMenu != null && recyclerView != null) {
            val layoutStyle = dynamicMenu.layoutStyle
            // DEFAULT fills the full width and only adds bottom padding of half the large spacing.
            if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT) {
                recyclerView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)
            } else {
                // Other styles centre a fixed-width column: with a 1200 px view and an 800 px
                // content size, split is 200 px on each side.
                val split = (recyclerView.width - resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)) / 2
                recyclerView.setPadding(split, 0, split, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)
            }
        }
    }

    /**
     * Each adapter gets a listener that sends tile taps to performAction and resume-row taps to
     * resumePlaylist.
     */
    private fun createAdapter(): GridAdapter {
        val adapter = GridAdapter(requireActivity())
        adapter.setOnItemClickListener(object : GridAdapter.OnActionClickListener {
            override fun onActionClick(action: DynamicMenuAction) {
                performAction(action)
            }

            override fun onResumePlaylist() {
                resumePlaylist()
            }
        })
        return adapter
    }

    /**
     * The resume-playlist row is shown only when the saved playback state is 1 and a current
     * playlist UUID is stored and non-empty.
     */
    private fun canResumePlaylist(): Boolean {
        val currentPlaylist = UserSettings.getString("currentPlaylist")
        val playbackState = UserSettings.getInt("currentPlaybackState")
        return (playbackState == 1 && !currentPlaylist.isNullOrEmpty())
    }

    private fun resumePlaylist() {
        showPlayer()
    }

    /**
     * Entry point for taps and notification actions; disabled actions do nothing. A login
     * requirement is checked first and opens LoginActivity without running the action; otherwise a
     * purchase requirement is checked, and actions with neither run in the None state.
     */
    private fun performAction(action: DynamicMenuAction) {
        if (action.enabled) {
            if (action.isRequiresLogin() && !LoginManager.manager().isLoggedIn) {
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
            } else if (action.isPurchaseRequired()) {
                // A SKU the billing manager already reports as owned runs in the Authenticated
                // state without a network check.
                if (BillingManager.manager().isOwned(action.requiredSku)) {
                    performAction(action, AuthenticationState.Authenticated)
                } else {
                    // Otherwise a cancelable spinner is shown while LoginManager checks ownership;
                    // the dialog, fragment and action are handed to ItemOwnedCallback.
                    val progressDialog = ProgressDialog(requireActivity())
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog.setMessage(getString(R.string.please_wait_msg))
                    progressDialog.isIndeterminate = true
                    progressDialog.setCancelable(true)
                    progressDialog.show()
                    LoginManager.manager().checkItemOwned(action.requiredSku, ItemOwnedCallback(progressDialog, this, action))
                }
            } else {
                performAction(action, AuthenticationState.None)
            }
        }
    }

    /**
     * Runs an action in a given authentication state. Actions that need a URL exchange are first
     * sent to LoginManager, with UrlExchangeCallback carrying the action, fragment and state; all
     * others are dispatched at once on the action string chosen for that state.
     */
    internal fun performAction(menuAction: DynamicMenuAction?, authState: AuthenticationState) {
        if (menuAction != null) {
            if (menuAction.isUrlExchangeRequired()) {
                LoginManager.manager().exchangeUrl(menuAction.urlExchangeType, menuAction.value, "", UrlExchangeCallback(menuAction, this, authState))
            } else {
                // Action name and value both depend on authState, while style, fallback, title and
                // readability always come from the menu action itself.
                val action = getAction(menuAction, authState)
                val style = menuAction.style
                val value = getActionValue(menuAction, authState)
                val fallback = menuAction.fallback
                val title = menuAction.title
                val readability = menuAction.useReadability
                try {
                    // The tracker tag, when set, replaces the action name for LoginManager
                    // tracking and the action value for analytics; any exception thrown here is
                    // swallowed so tracking never stops the action.
                    LoginManager.manager().track(if (!TextUtils.isEmpty(menuAction.tackerTag)) menuAction.tackerTag else action)
                    AnalyticsTracker.Tracker().sendEventWithCategory("menu", (if (!TextUtils.isEmpty(menuAction.tackerTag)) menuAction.tackerTag else menuAction.value), null, 0)
                } catch (e: Exception) {
                    // no-op
                }
                if (action != null) {
                    when (action) {
                        "feed-news", "feed-audio", "feed-video", "feed-schedule-category", "feed-audio-category", "feed-subcategories", "feed-video-category", "feed-schedule", "feed-news-category" -> {
                            // Feed actions map to a FeedType by dropping the "feed-" prefix, so
                            // "feed-audio-category" looks up "audio-category"; blank values are
                            // ignored.
                            if (!value.isNullOrBlank()) {
                                performFeedAction(value, title, style, FeedType.fromName(action.removePrefix("feed-")), readability)
                            }
                        }
                        "store_catalog", "related_content_store" -> {
                            // The app setting "useOnDemandCatalog" chooses between the on-demand
                            // store and the resource store for both catalog actions.
                            if (AppSettings.getBoolean("useOnDemandCatalog")) {
                                showOnDemandStore()
                            } else {
                                showResourcesStore()
                            }
                        }
                        "change-org" -> {
                            // Changing organization needs both a login and a non-blank
                            // organization value; otherwise the login-required path is taken.
                            if (LoginManager.manager().isLoggedIn && !value.isNullOrBlank()) {
                                performChangeOrg(value)
                            } else {
                                showLoginRequired(getString(R.string.login_required_to_change_org_title))
                            }
                        }
                        "daily-readings" -> startActivity(Intent(requireActivity(), DailyReadingsActivity::class.java))
                        "feedback" -> startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
                        "facebook" -> if (!value.isNullOrBlank()) {
                            performFacebookAction(value)
                        }
                        "ask_for_code" -> if (LoginManager.manager().isLoggedIn) {
                            performAskForCode(value)
                        } else {
                            showLoginRequired(getString(R.string.login_required_to_enter_code))
                        }
                        "change-language" -> showLanguagePicker()
                        "jump" -> {
                            // Sends MainActivity a "newPosition" intent whose start position is
                            // parsed from the action value by VerseUtils.
                            val intent = Intent(requireActivity(), MainActivity::class.java)
                            intent.action = "newPosition"
                            intent.putExtra("positionStart", VerseUtils.getPosition(value))
                            startActivity(intent)
                        }
                        "lh_promo", "promo_code" -> if (!value.isNullOrBlank()) {
                            handleActionResourceProviderPromoCodeEntry(value)
                        }
                        "login" -> {
                            if (LoginManager.manager().isLoggedIn) {
                                startActivity(Intent(requireActivity(), FSAccountDetailsActivity::class.java))
                            } else {
                                startActivity(Intent(requireActivity(), LoginActivity::class.java))
                            }
                        }
                        "my_purchases" -> showPurchasedResources()
                        "nowPlaying" -> showNowPlaying()
                        "player" -> showPlayer()
                        "display-purchase-ui" -> {
                            val billingManager = BillingManager.manager()
                            // The value "store", ignoring case, opens the purchase screen with the
                            // action's hide-if-owned SKU; any other value is treated as a package
                            // ID or SKU.
                            if (value.equals("store", true)) {
                                val intent = Intent(requireActivity(), PurchaseActivity::class.java)
                                intent.putExtra("SKU", menuAction.hideIfOwnedSku)
                                startActivity(intent)
                            } else {
                                // The value is looked up as a package ID first; if no store ID is
                                // found the value itself is used as the SKU, and a purchase is
                                // only requested when that SKU is not already owned.
                                val packageData = PackageData()
                                packageData.load(false)
                                val storeId = packageData.getStoreIDFromPackageID(value)
                                val sku = if (!storeId.isNullOrBlank()) storeId else value
                                if (!billingManager.isOwned(sku)) {
                                    billingManager.requestPurchase(sku, requireActivity())
                                }
                            }
                        }
                        "related_content" -> showRelatedResources()
                        "audio-live", "audio" -> performAudioAction(menuAction)
                        "change-affiliated-org" -> if (LoginManager.manager().isLoggedIn) {
                            val orgIntent = (Intent(requireActivity(), FSLoginOrgPickerActivity::class.java))
                            // The org picker is filtered to sub-organizations of the value, e.g.
                            // "abc" gives "getsubs:abc"; the result comes back under request code
                            // 100.
                            orgIntent.putExtra("orgFilter", "getsubs:%s".format(value))
                            this.startActivityForResult(orgIntent, 100)
                        } else {
                            showLoginRequired(getString(R.string.login_required_to_change_org_title))
                        }
                        "sermon-playlists" -> {
                            // With "sermonsArePlaylists" set the playlists screen opens and the
                            // value is ignored; otherwise a non-blank value is passed to
                            // SermonsActivity as the package ID.
                            if (AppSettings.getBoolean("sermonsArePlaylists")) {
                                showPlaylists()
                            } else {
                                if (!value.isNullOrBlank()) {
                                    showSermons(value, title)
                                }
                            }
                        }
                        "twitter" -> {
                            if (!value.isNullOrBlank()) {
                                performTwitterAction(value)
                            }
                        }
                        "view-playlist" -> {
                            if (!value.isNullOrBlank()) {
                                // jumpToSection is passed as the start section, where -1 means the
                                // section for today's date.
                                showPlaylist(value, menuAction.jumpToSection, fallback)
                            }
                        }
                        "view-resource" -> {
                            if (!value.isNullOrBlank()) {
                                showResource(value)
                            }
                        }
                        "video" -> performVideoAction(menuAction)
                        "web" -> {
                            if (!value.isNullOrBlank()) {
                                performWebAction(value, title, false)
                            }
                        }
                        "help" -> {
                            val url = getString(R.string.help_url)
                            performWebAction(url, getString(R.string.player_menu_help), false)
                        }
                        "web-external" -> {
                            if (!value.isNullOrBlank()) {
                                performWebAction(value, title, true)
                            }
                        }
                        "youtube" -> if (!value.isNullOrBlank()) {
                            performYoutubeAction(value)
                        }
                    }
                }
            }
        }
    }

    private fun showPlaylists() {
        val intent = Intent(requireActivity(), MainActivity::class.java)
        intent.action = "showPlaylists"
        startActivity(intent)
    }

    /**
     * Opens a stored playlist in MainActivity at the given section, starting at item 0. If the
     * UUID is not stored and a fallback URL exists, the playlist is downloaded, imported and this
     * method is called again; with no fallback nothing happens.
     */
    internal fun showPlaylist(uuid: String, section: Int, fallback: String?) {
        val contentManager = Managers.get<UserContentManager>(UserContentManager::class.java)
        val playlist = contentManager.getPlaylist(uuid)
        if (playlist != null) {
            var startSectionIndex = section
            // Section -1 picks the section for today's date, with the leap day folded away so each
            // date keeps the same index every year.
            if (section == -1) {
                val now = Calendar.getInstance()
                var dayOfYear = now.get(Calendar.DAY_OF_YEAR)
                // In a leap year, days after February 29 (day 60) move back one, so March 1 gives
                // index 59 in any year; February 29 itself keeps day 60, then loses one to 59, and
                // becomes index 58, the same as February 28.
                if (isLeapYear() && dayOfYear > 59) dayOfYear -= 1
                startSectionIndex = dayOfYear - 1
            }
            val intent = Intent(requireActivity(), MainActivity::class.java)
            intent.action = "newPlaylist"
            intent.putExtra("playlistUUID", uuid)
            intent.putExtra("playlistSection", startSectionIndex)
            intent.putExtra("playlistSectionItem", 0)
            startActivity(intent)
        } else {
            if (!fallback.isNullOrEmpty()) {
                // download the playlist from the fallback URL, import it and try again
                thread {
                    // Runs on a background thread; a non-200 response or any exception is only
                    // logged, and the user is not told.
                    try {
                        val connection = NetworkUtils.createUrlConnection(fallback, NetworkHelper.getUserAgent())
                        connection.setRequestProperty("Accept", "text/xml")
                        connection.connect()
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            _logger.error("failed to get remote playlists: ${connection.responseCode} - ${connection.responseMessage}")
                        } else {
                            val body = FileUtils.read(connection.inputStream)
                            // Importing and reopening happen on the main looper because
                            // showPlaylist starts an activity; if the imported body still lacks
                            // this UUID, the retry downloads again.
                            Handler(Looper.getMainLooper()).post {
                                Managers.get<UserContentManager>(UserContentManager::class.java).importPlaylist(null, body)
                                showPlaylist(uuid, section, fallback)
                            }
                        }
                    } catch (e: Exception) {
                        _logger.error("failed to get remote playlist: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Gregorian leap-year rule: divisible by 4, except centuries not divisible by 400, so 2000 is
     * a leap year and 1900 is not; years up to 1582 always return false.
     */
    private fun isLeapYear(): Boolean {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        return year > 1582 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    }

    private fun showSermons(packageId: String, title: String) {
        val intent = Intent(requireActivity(), SermonsActivity::class.java)
        intent.putExtra("PACKAGE_ID", packageId)
        intent.putExtra("TITLE", title)
        startActivity(intent)
    }

    private fun showOnDemandStore() {
        startActivity(Intent(requireActivity(), OnDemandStoreActivity::class.java))
    }

    private fun showResourcesStore() {
        val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)
        val intent = Intent(requireActivity(), ResourceStoreActivity::class.java)
        intent.putExtra("biblePosition", position)
        startActivity(intent)
    }

    private fun showPurchasedResources() {
        startActivity(Intent(requireActivity(), ResourceStoreCategoriesActivity::class.java))
    }

    /**
     * The resource ID is lowercased before it is passed on, so "ABC" and "abc" open the same item.
     */
    private fun showResource(sku: String) {
        val intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)
        intent.putExtra("resourceID", sku.toLowerCase())
        startActivity(intent)
    }

    private fun showNowPlaying() {
        // Does nothing unless the audio service helper reports that its own audio type is loaded.
        if (_audioServiceHelper.isMyAudioTypeLoaded()) {
            val intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)
            intent.putExtra("showNowPlaying", true)
            startActivity(intent)
        }
    }

    private fun showRelatedResources() {
        val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)
        val intent = Intent(requireActivity(), ResourceStoreActivity::class.java)
        intent.putExtra("biblePosition", position)
        intent.putExtra("showRelatedContentOnly", true)
        startActivity(intent)
    }

    /**
     * Opens MainActivity to carry on from saved state: playback state 1 resumes the saved playlist
     * at its stored section and item, and any other state opens the saved Bible position.
     */
    private fun showPlayer() {
        val intent = Intent(requireActivity(), MainActivity::class.java)
        val playbackState = UserSettings.getInt("currentPlaybackState")
        if (playbackState == 1) {
            intent.action = "newPlaylist"
            val playlistUUID = UserSettings.getString("currentPlaylist")
            val contentManager = Managers.get<UserContentManager>(UserContentManager::class.java)
            // If the saved playlist no longer exists, the stored state is reset to 0 and the
            // method calls itself again, so the intent is built from the Bible position instead.
            if (contentManager.getPlaylist(playlistUUID) == null) {
                UserSettings.setInt("currentPlaybackState", 0)
                showPlayer()
                return
            }
            // Resume points are stored per playlist under "<uuid>_section" and "<uuid>_item".
            val sectionIndex = UserSettings.getInt("${playlistUUID}_section")
            val sectionItemIndex = UserSettings.getInt("${playlistUUID}_item")
            intent.putExtra("playlistUUID", playlistUUID)
            intent.putExtra("playlistSection", sectionIndex)
            intent.putExtra("playlistSectionItem", sectionItemIndex)
        } else {
            intent.action = "newPosition"
            var position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
            // With no saved position, playback starts at chapter and verse index 0 of the
            // "defaultBook" setting, which itself defaults to 0.
            if (position == null) {
                val defaultBook = AppSettings.getInt("defaultBook", 0)
                position = BiblePosition(defaultBook, 0, 0)
            }
            intent.putExtra("positionStart", position)
        }
        startActivity(intent)
    }

    /**
     * Registers the user with another organization behind a spinner; nothing happens when logged
     * out or when the value already matches the current organization ID, ignoring case.
     */
    private fun performChangeOrg(value: String) {
        if (LoginManager.manager().isLoggedIn) {
            if (!value.equals(OrganizationSettings.getOrganizationID(), true)) {
                val progressDialog = ProgressDialog(requireActivity())
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog.setMessage(getString(R.string.updating_msg))
                progressDialog.isIndeterminate = true
                progressDialog.setCancelable(true)
                progressDialog.show()
                try {
                    // Registration is asynchronous and OrgChangeCallback receives the spinner; if
                    // LoginManager reports the user is not logged in, the spinner is dismissed
                    // here instead.
                    LoginManager.manager().registerOrganization(value, OrgChangeCallback(progressDialog))
                } catch (e: UserNotLoggedInException) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * The value is split on ";": two parts are "pageId;pageName", and any multiple of three gives
     * "pageId;pageName;label" triples. A single part, or any other count that is not a multiple of
     * three, is logged as invalid.
     */
    private fun performFacebookAction(value: String) {
        val parts = value.split(";")
        if (parts.isNotEmpty()) {
            if (parts.size == 2) {
                // Opens the Facebook app URI first; if starting it throws, for example when no
                // installed app handles the fb scheme, the web page built from the second part
                // opens instead.
                try {
                    val uri = Uri.parse("fb://page/%s".format(parts[0]))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    val uri = Uri.parse("http://facebook.com/%s".format(parts[1]))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            } else if (parts.size >= 3 && parts.size % 3 == 0) {
                // One triple is opened directly. With several, e.g. "1;a;Main;2;b;Youth" gives two
                // choices labelled "Main" and "Youth", and picking one calls this method again
                // with that triple's "pageId;pageName" pair.
                val indices = parts.size / 3
                if (indices > 1) {
                    val names = Array(indices) { parts[it * 3] }
                    val urls = Array(indices) { parts[it * 3 + 1] }
                    val sources = Array(indices) { parts[it * 3 + 2] }
                    AlertDialog.Builder(requireActivity()).setTitle(R.string.facebook_profile_selection_prompt).setItems(sources) { _, which -> performFacebookAction(names[which] + ";" + urls[which]) }.setNegativeButton(R.string.cancel, null).show()
                } else {
                    performFacebookAction(parts[0] + ";" + parts[1])
                }
            } else {
                _logger.error("Unable to perform Facebook action: invalid value '$value'.")
            }
        } else {
            _logger.error("Unable to perform Facebook action: value missing.")
        }
    }

    /**
     * The value is split on ";": a single part is a screen name, and an even count is
     * "screenName;label" pairs. Odd counts above one are logged as invalid.
     */
    private fun performTwitterAction(value: String) {
        val parts = value.split(";")
        if (parts.isNotEmpty()) {
            // The Twitter app URI is tried first, and the web profile opens if starting it throws.
            if (parts.size == 1) {
                try {
                    val uri = Uri.parse("twitter://user?screen_name=%s".format(value))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    val uri = Uri.parse("https://twitter.com/%s".format(value))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            } else if (parts.size % 2 == 0) {
                // One pair opens its screen name directly; several pairs show their labels in a
                // chooser, and the picked entry's screen name is opened through this method.
                val indices = parts.size / 2
                if (indices > 1) {
                    val names = Array(indices) { parts[it * 2] }
                    val sources = Array(indices) { parts[it * 2 + 1] }
                    AlertDialog.Builder(requireActivity()).setTitle(R.string.twitter_profile_selection_prompt).setItems(sources) { _, which -> performTwitterAction(names[which]) }.setNegativeButton(R.string.cancel, null).show()
                } else {
                    performTwitterAction(parts[0])
                }
            } else {
                _logger.error("Unable to perform Twitter action: invalid value '$value'.")
            }
        } else {
            _logger.error("Unable to perform Twitter action: value missing.")
        }
    }

    /**
     * Starts MediaPlayerActivity with the action's value as the audio URL, plus its title,
     * description and placeholder URLs.
     */
    private fun performAudioAction(action: DynamicMenuAction) {
        val intent = Intent(requireActivity(), MediaPlayerActivity::class.java)
        intent.putExtra("audioURL", action.value)
        intent.putExtra("mediaTitle", action.title)
        // The title doubles as the key under which the player stores the start time.
        intent.putExtra("startTimeKey", action.title)
        // Only the "audio-live" action, ignoring case, is flagged as a live feed; plain "audio" is
        // not.
        intent.putExtra("liveFeed", action.action.equals("audio-live", true))
        intent.putExtra("feedDescription", action.description)
        intent.putExtra("placeHolderURL", action.getPlaceHolderURL())
        intent.putExtra("placeHolderImageURL", action.getPlaceHolderImageURL())
        startActivity(intent)
    }

    private fun performVideoAction(action: DynamicMenuAction) {
        val intent = Intent(requireActivity(), MediaPlayerActivity::class.java)
        intent.putExtra("videoURL", action.value)
        intent.putExtra("mediaTitle", action.title)
        intent.putExtra("startTimeKey", action.title)
        intent.putExtra("placeHolderURL", action.getPlaceHolderURL())
        intent.putExtra("placeHolderImageURL", action.getPlaceHolderImageURL())
        startActivity(intent)
    }

    /**
     * The value is appended to the YouTube base URL and opened with whatever handles that http
     * link.
     */
    private fun performYoutubeAction(value: String) {
        val uri = Uri.parse("http://www.youtube.com/" + value)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Opens ItemsListActivity for a feed; an UNKNOWN FeedType, produced when the name after
     * "feed-" is not recognised, opens nothing.
     */
    private fun performFeedAction(feed: String, title: String, style: String, requestType: FeedType, readability: Boolean) {

        if (requestType != FeedType.UNKNOWN) {
            val intent = Intent(requireActivity(), ItemsListActivity::class.java)
            intent.putExtra("feed", feed)
            intent.putExtra("title", title)
            intent.putExtra("type", requestType)
            intent.putExtra("style", style)
            intent.putExtra("readability", readability)
            startActivity(intent)
        }
    }

    /**
     * Asks for a code in a dialog with a text field and the prompt as title; confirming shows a
     * spinner and hands the text to LoginManager.redeemCode with RedeemCodeCallback. If the user
     * is not logged in the spinner is dismissed.
     */
    private fun performAskForCode(prompt: String?) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.edit_text)
        input.setText("")
        val answerAlert = AlertDialog.Builder(requireActivity()).setTitle(prompt).setView(view).setPositiveButton("Code Entry") { _, _ ->
            val progressDialog = ProgressDialog(requireActivity())
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog.setMessage(getString(R.string.updating_msg))
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(true)
            progressDialog.show()
            val input1 = input.text.toString()
            try {
                val loginManager = Managers.get<LoginManager>(LoginManager::class.java)
                loginManager.redeemCode(input1, RedeemCodeCallback(progressDialog, this))
            } catch (e: UserNotLoggedInException) {
                progressDialog.dismiss()
            }
        }.setNegativeButton(getString(R.string.cancel), null).create()
        val window = answerAlert.window
        // The soft input mode is set before show so the keyboard opens with the dialog.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        answerAlert.show()
    }

    /**
     * Logged-in users have the promo value handled by ResourceManager; others get the
     * login-required path.
     */
    private fun handleActionResourceProviderPromoCodeEntry(value: String) {
        if (LoginManager.manager().isLoggedIn) {
            Managers.get<ResourceManager>(ResourceManager::class.java).handlePromoCodeEntry(value, requireActivity())
        } else {
            showLoginRequired(getString(R.string.login_required_to_access_feature_string))
        }
    }

    /**
     * Opens web content when the network is connected, otherwise shows the network-unavailable
     * dialog. The value is split on ";" into a single URL or "url;title" pairs; an odd count above
     * one is logged as invalid.
     */
    private fun performWebAction(value: String, title: String, external: Boolean) {
        if (NetworkUtils.isConnected()) {
            val parts = value.split(";")
            if (parts.isNotEmpty()) {
                if (parts.size == 1) {
                    // A single URL gets login details added as parameters by LoginManager, then
                    // opens in an external app or in WebActivity depending on external.
                    val url = LoginManager.manager().addLoginDetailsToUrlParams(value)
                    if (external) {
                        val uri = Uri.parse(url)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } else {
                        val intent = Intent(requireActivity(), WebActivity::class.java)
                        intent.putExtra("title", title)
                        intent.putExtra("url", url)
                        startActivity(intent)
                    }
                } else if (parts.size % 2 == 0) {
                    // Several pairs show their titles in a chooser, and the picked URL and title
                    // run through this method again.
                    val indices = parts.size / 2
                    if (indices > 1) {
                        val urls = Array(indices) { parts[it * 2] }
                        val names = Array(indices) { parts[it * 2 + 1] }
                        AlertDialog.Builder(requireActivity()).setTitle(R.string.website_selection_prompt).setItems(names) { _, which -> performWebAction(urls[which], names[which], external) }.setNegativeButton(R.string.cancel, null).show()
                    } else {
                        // One pair is opened directly, with the pair's second part used as the
                        // page title instead of the menu title.
                        performWebAction(parts[0], parts[1], external)
                    }
                } else {
                    _logger.error("Unable to perform web action: invalid value '" + value + "'.")
                }
            } else {
                _logger.error("Unable to perform web action: value missing.")
            }
        } else {
            NetworkUtils.displayNetworkNotAvailableDialog(requireActivity(), getString(R.string.unable_to_connect_to_org_website))
        }
    }

    private fun showLanguagePicker() {
    }

    private fun showLoginRequired(messageId: String) {
    }

    /**
     * Chooses the action name to dispatch on for the authentication state; None and any other
     * state use the plain action.
     */
    private fun getAction(action: DynamicMenuAction, authState: AuthenticationState): String? {
        return when (authState) {
            AuthenticationState.Authenticated -> {
                action.authSuccessAction
            }
            AuthenticationState.Failed -> {
                action.authFailAction
            }
            else -> {
                action.action
            }
        }
    }

    /**
     * Chooses the action value the same way getAction chooses the name, so the dispatched name and
     * value always come from the same pair.
     */
    private fun getActionValue(action: DynamicMenuAction, authState: AuthenticationState): String? {
        return when (authState) {
            AuthenticationState.Authenticated -> {
                action.authSuccessValue
            }
            AuthenticationState.Failed -> {
                action.authFailValue
            }
            else -> {
                action.value
            }
        }
    }

    /**
     * Headers, banners and wide items fill the whole row; every other item takes one column, so
     * with three columns the banner spans three and large tiles sit three to a row.
     */
    private class GridSpanLookup(private val _adapter: GridAdapter, var _maxSpan: Int) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return when (_adapter.getItemViewType(position)) {
                GridItem.TYPE_HEADER, GridItem.TYPE_BANNER, GridItem.TYPE_MENU_ITEM_WIDE -> {
                    _maxSpan
                }
                else -> {
                    1
                }
            }
        }
    }

    /**
     * One row of the flattened grid: a view type from the constants below and its data, which is
     * the banner list for banners, null for the playlist row, and a DynamicMenuAction for menu
     * items.
     */
    private class GridItem(val type: Int, val data: Any?) {
        companion object {
            const val TYPE_HEADER: Int = 0
            const val TYPE_BANNER: Int = 1
            const val TYPE_PLAYLIST: Int = 2
            const val TYPE_MENU_ITEM_ODD: Int = 3
            const val TYPE_MENU_ITEM_EVEN: Int = 4
            const val TYPE_MENU_ITEM_WIDE: Int = 5
            const val TYPE_MENU_ITEM_COMPACT: Int = 6
        }
    }

    /**
     * Looks up only the views that the layout for its type contains; every other view field is
     * null, so binding code must null-check each one.
     */
    private class GridItemViewHolder(view: View, type: Int) : RecyclerView.ViewHolder(view) {
        val imageView: FSImageView?
        val titleTextView: TextView?
        val detailTextView: TextView?
        val badgeView: TextView?
        val bannerRotatorView: BannerRotatorView?
        val percentageView: PercentageIndicatorView?

        init {
            // Odd, even, wide and compact items all fall to the else branch and share the
            // menu-item view IDs.
            when (type) {
                GridItem.TYPE_HEADER -> {
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_section_header_text_view)
                    this.imageView = null
                    this.detailTextView = null
                    this.badgeView = null
                    this.bannerRotatorView = null
                    this.percentageView = null
                }
                GridItem.TYPE_BANNER -> {
                    this.bannerRotatorView = view.findViewById(R.id.dynamic_menu_banner_rotator)
                    this.titleTextView = null
                    this.imageView = null
                    this.detailTextView = null
                    this.badgeView = null
                    this.percentageView = null
                }
                GridItem.TYPE_PLAYLIST -> {
                    this.percentageView = view.findViewById(R.id.dynamic_menu_recent_playlist_percentage_view)
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_recent_playlist_title)
                    this.detailTextView = view.findViewById(R.id.dynamic_menu_recent_playlist_section)
                    this.badgeView = null
                    this.bannerRotatorView = null
                    this.imageView = null
                }
                else -> {
                    this.imageView = view.findViewById(R.id.dynamic_menu_item_image_view)
                    this.titleTextView = view.findViewById(R.id.dynamic_menu_item_title_text_view)
                    this.detailTextView = view.findViewById(R.id.dynamic_menu_item_description_text_view)
                    this.badgeView = view.findViewById(R.id.dynamic_menu_item_resource_count_text_view)
                    this.bannerRotatorView = null
                    this.percentageView = null
                }
            }
        }
    }

    /**
     * Flattens banners, an optional resume row and the menu sections into _items, and binds each
     * row. setBanners, setSections and showCurrentPlaylist each rebuild _items, and clicks are
     * passed on through OnActionClickListener.
     */
    private class GridAdapter constructor(context: Context) : RecyclerView.Adapter<GridItemViewHolder>() {
        private val _context: Context = context
        private val _banners = ArrayList<DynamicMenuAction>()
        private var _showCurrentPlaylist = false
        private val _sections = ArrayList<DynamicMenuSection>()
        private val _items = ArrayList<GridItem>()
        /**
         * Only WIDE changes how items are typed; every other style alternates even and odd tiles.
         */
        private var _layoutStyle: LayoutStyle = LayoutStyle.DEFAULT
        /**
         * Counts compact tiles bound in a row so they can be placed left, centre and right; it is
         * reset after the third and whenever a wide item is bound.
         */
        private var _compactCount = 0

        private var _actionClickListener: OnActionClickListener? = null

        fun clear() {
            _items.clear()
            notifyDataSetChanged()
        }

        fun setOnItemClickListener(listener: OnActionClickListener?) {
            _actionClickListener = listener
        }

        fun setBanners(banners: List<DynamicMenuAction>?) {
            _banners.clear()
            if (banners != null) {
                _banners.addAll(banners)
            }
            buildGridItems()
        }

        fun showCurrentPlaylist(show: Boolean) {
            _showCurrentPlaylist = show
            buildGridItems()
        }

        fun setSections(sections: List<DynamicMenuSection>, layoutStyle: LayoutStyle) {
            _sections.clear()
            _sections.addAll(sections)
            _layoutStyle = layoutStyle
            buildGridItems()
        }

        /**
         * Rebuilds the item list in fixed order: at most one banner row, then the resume row if
         * enabled, then each section's buttons in order.
         */
        private fun buildGridItems() {
            // add the banners
            _items.clear()
            // All banners share one grid row, so the rotator view gets the whole list.
            if (_banners.isNotEmpty()) {
                _items.add(GridItem(GridItem.TYPE_BANNER, _banners))
            }
            if (_showCurrentPlaylist) {
                _items.add(GridItem(GridItem.TYPE_PLAYLIST, null))
            }
            for (section in _sections) {
                // The even/odd counter restarts for every section, so each section's first button
                // is typed as even.
                var i = 0
                for (action in section.buttons) {
                    // WIDE layouts type compact buttons COMPACT and the rest WIDE; other layouts
                    // alternate EVEN for index 0, 2, 4 and ODD for 1, 3, 5.
                    @Suppress("LocalVariableName")
                    val _type = if (_layoutStyle == LayoutStyle.WIDE && action.compact) GridItem.TYPE_MENU_ITEM_COMPACT else if (_layoutStyle == LayoutStyle.WIDE) GridItem.TYPE_MENU_ITEM_WIDE else if (i % 2 == 0) GridItem.TYPE_MENU_ITEM_EVEN else GridItem.TYPE_MENU_ITEM_ODD
                    _items.add(GridItem(_type, action))
                    i++
                }
            }
        }

        override fun getItemCount(): Int {
            return _items.size
        }

        fun getItem(position: Int): Any? {
            return _items[position].data
        }

        override fun getItemViewType(position: Int): Int {
            return _items[position].type
        }

        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
            val item = _items[position]
            // The position is stored as the view's tag so the item click listener can find which
            // row was tapped.
            holder.itemView.tag = position
            when (item.type) {
                GridItem.TYPE_HEADER -> {
                    if (holder.titleTextView != null) {
                        val title = item.data as? String
                        if (!title.isNullOrBlank()) {
                            holder.titleTextView.text = item.data as CharSequence
                            holder.titleTextView.visibility = View.VISIBLE
                            holder.titleTextView.contentDescription = item.data as CharSequence
                        } else {
                            holder.titleTextView.visibility = View.GONE
                        }
                        holder.itemView.setOnClickListener(null)
                    }
                }
                GridItem.TYPE_BANNER -> {
                    if (holder.bannerRotatorView != null) {
                        // Held views are recycled, so old banners and the old click listener are
                        // removed before this bind adds new ones.
                        holder.bannerRotatorView.removeBanners()
                        holder.bannerRotatorView.setOnBannerClickListener(null)
                        val banners: ArrayList<DynamicMenuAction> = _banners
                        for (i in banners.indices) {
                            val action = banners[i]
                            val imageURL = action.imageURL
                            val id = i.toString()
                            if (!imageURL.isNullOrBlank()) {
                                if (DeviceUtils.isTablet()) {
                                    // On tablets, a "_t" suffix goes before the file extension for
                                    // the portrait image and "_p" after it for landscape:
                                    // "banner.png" gives "banner_t.png" and "banner_t_p.png". URLs
                                    // without a dot add no banner.
                                    val url = StringBuilder(imageURL)
                                    val extStart = url.lastIndexOf(".")
                                    if (extStart >= 0) {
                                        url.insert(extStart, "_t")
                                        val portraitURL = url.toString()
                                        url.insert(extStart + 2, "_p")
                                        val landscapeURL = url.toString()
                                        holder.bannerRotatorView.addBanner(landscapeURL, portraitURL, id)
                                    }
                                } else {
                                    holder.bannerRotatorView.addBanner(null, imageURL, id)
                                }
                            }
                        }
                        // Each banner's identifier is its index as a string, so a click parses it
                        // back and sends that banner's action to the listener.
                        holder.bannerRotatorView.setOnBannerClickListener { banner ->
                            val idValue = banner.identifier.toInt()
                            handleAction(_banners[idValue])
                        }
                    }
                }
                // The resume row reads the current playlist and its saved section from user
                // settings; if the playlist is gone, the row shows nothing new and clicks are
                // removed.
                GridItem.TYPE_PLAYLIST -> {
                    val playlistUUID = UserSettings.getString("currentPlaylist")
                    val sectionIndex = UserSettings.getInt("${playlistUUID}_section")
                    val contentManager = Managers.get<UserContentManager>(UserContentManager::class.java)
                    val playlist = contentManager.getPlaylist(playlistUUID)
                    if (playlist != null) {
                        holder.titleTextView?.text = playlist.name
                        // The saved section index is used directly as an index into the playlist's
                        // sections.
                        holder.detailTextView?.text = playlist.sections[sectionIndex].name
                        holder.percentageView?.setPercentage(playlist.progress)
                        // A tap goes through handleClick to the listener's onResumePlaylist, which
                        // opens the player.
                        holder.itemView.setOnClickListener { handleClick(position) }
                    } else {
                        holder.itemView.setOnClickListener(null)
                    }
                }
                else -> {
                    val action = item.data as DynamicMenuAction
                    if (holder.titleTextView != null) {
                        holder.titleTextView.text = action.title
                        holder.titleTextView.contentDescription = action.title
                    }
                    if (holder.detailTextView != null) {
                        var description: String? = action.description
                        // For the "player" action the stored description is replaced with the
                        // current Bible's name when one is loaded.
                        if (action.action.equals("player", true)) {
                            val library = Managers.get<Library>(Library::class.java)
                            if (library != null) {
                                val bible = library.currentBible
                                if (bible != null) {
                                    description = bible.name
                                }
                            }
                        }
                        holder.detailTextView.text = description
                        holder.detailTextView.contentDescription = description
                    }
                    if (holder.imageView != null) {
                        // Dark mode uses the dark image URL; a null URL leaves whatever image the
                        // recycled view already had.
                        val imageURL = if (DeviceUtils.isDarkMode()) action.imageDarkURL else action.imageURL
                        if (imageURL != null) {
                            if (imageURL.startsWith("resource://")) {
                                val bitmap = BitmapUtils.loadBitmapResource(_context.resources, imageURL.replace("resource://", ""))
                                holder.imageView.setImageBitmap(bitmap)
                            } else {
                                // Remote images load from the URI, with a placeholder drawn from
                                // the title, or from an empty string when the title is empty.
                                holder.imageView.setImageURI(Uri.parse(imageURL), BitmapUtils.createPlaceHolder(_context.resources, if (TextUtils.isEmpty(action.title)) "" else action.title))
                            }
                        }
                        if (action.title != null) {
                            holder.imageView.contentDescription = action.title
                        }
                        // Animated tiles fade from full to half opacity over 2000 ms and back,
                        // three extra times or without end when repeat is set.
                        if (action.isAnimate) {
                            val animation = AlphaAnimation(1.0f, 0.5f)
                            animation.duration = 2000
                            animation.interpolator = AccelerateDecelerateInterpolator()
                            animation.repeatCount = if (action.isAnimateRepeat) Animation.INFINITE else 3
                            animation.repeatMode = Animation.REVERSE
                            holder.imageView.startAnimation(animation)
                        }
                    }
                    if (action.description != null) {
                        holder.itemView.contentDescription = action.description
                    }
                    // Enabled tiles are fully opaque and clickable; disabled ones are dimmed to
                    // 25% with no click listener.
                    if (action.enabled) {
                        holder.itemView.alpha = 1.0F
                        holder.itemView.setOnClickListener { v: View ->
                            handleClick(v.tag as Int)
                        }
                    } else {
                        holder.itemView.alpha = 0.25F
                        holder.itemView.setOnClickListener(null)
                    }
                    // Only the "related_content" tile shows a badge; on every other tile the badge
                    // is hidden because a recycled view may still show it.
                    if (action.action.equals("related_content", true)) {
                        setResourcesCount(holder)
                    } else {
                        if (holder.badgeView != null) {
                            holder.badgeView.visibility = View.GONE
                        }
                    }
                    when (item.type) {
                        // Odd tiles pin the image to the left edge and even tiles to the right, so
                        // images alternate sides down the grid.
                        GridItem.TYPE_MENU_ITEM_ODD, GridItem.TYPE_MENU_ITEM_EVEN -> {
                            val layout = holder.itemView as? ConstraintLayout
                            if (layout != null) {
                                val constraintSet = ConstraintSet()
                                constraintSet.clone(layout)
                                if (item.type == GridItem.TYPE_MENU_ITEM_ODD) {
                                    constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                    constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
                                } else if (item.type == GridItem.TYPE_MENU_ITEM_EVEN) {
                                    constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                                    constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
                                }
                                constraintSet.applyTo(layout)
                            }
                        }
                        // Successive compact tiles pin their image left, centre and right, then
                        // start again; the order follows bind order, not position.
                        GridItem.TYPE_MENU_ITEM_COMPACT -> {
                            val layout = holder.itemView as? ConstraintLayout
                            if (layout != null) {
                                val constraintSet = ConstraintSet()
                                constraintSet.clone(layout)
                                when (_compactCount) {
                                    0 -> {
                                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                        constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
                                        _compactCount++
                                    }
                                    1 -> {
                                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                                        _compactCount++
                                    }
                                    else -> {
                                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                                        constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
                                        _compactCount = 0
                                    }
                                }
                                constraintSet.applyTo(layout)
                            }
                        }
                        GridItem.TYPE_MENU_ITEM_WIDE -> {
                            // reset the compact count
                            _compactCount = 0
                        }
                    }
                }
            }
        }

        /**
         * Shows the number of resources for the currently selected verse as a badge, hidden when
         * the count is 0, and replaces the detail text with the verse's formal name when a verse
         * is selected.
         */
        private fun setResourcesCount(holder: GridItemViewHolder) {
            if (holder.badgeView != null) {
                val position = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)
                val count = ResourceManager.manager().getResourceCountPosition(position)
                if (count != 0) {
                    holder.badgeView.visibility = View.VISIBLE
                    holder.badgeView.text = count.toString()
                } else {
                    holder.badgeView.visibility = View.GONE
                }
                if (position != null && holder.detailTextView != null) {
                    holder.detailTextView.text = position.toFormalName()
                }
            }
        }

        /**
         * Picks the layout for each view type; odd and even tiles both use the large item layout
         * and differ only in the constraints set while binding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layoutId = when (viewType) {
                GridItem.TYPE_HEADER -> R.layout.dynamic_menu_section_header
                GridItem.TYPE_BANNER -> R.layout.dynamic_menu_banner_header
                GridItem.TYPE_PLAYLIST -> R.layout.dynamic_menu_recent_playlist
                GridItem.TYPE_MENU_ITEM_WIDE -> R.layout.dynamic_menu_section_item_wide
                GridItem.TYPE_MENU_ITEM_COMPACT -> R.layout.dynamic_menu_section_item_compact
                else -> R.layout.dynamic_menu_section_item_large
            }
            val view = inflater.inflate(layoutId, parent, false)
            return GridItemViewHolder(view, viewType)
        }

        /**
         * Looks up the tapped row by position; the resume row resumes playback, and any row
         * holding a DynamicMenuAction sends it to the listener.
         */
        private fun handleClick(position: Int) {
            val item = _items[position]
            if (item.type == GridItem.TYPE_PLAYLIST) {
                handlePlaylistResume()
            } else {
                if (item.data is DynamicMenuAction) {
                    handleAction(item.data)
                }
            }
        }

        private fun handlePlaylistResume() {
            _actionClickListener?.onResumePlaylist()
        }

        private fun handleAction(action: DynamicMenuAction) {
            _actionClickListener?.onActionClick(action)
        }

        interface OnActionClickListener {
            fun onActionClick(action: DynamicMenuAction)
            fun onResumePlaylist()
        }
    }

    /**
     * Gives every item a top offset of spacing, but only under a GridLayoutManager.
     */
    private class GridItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val layoutManager = parent.layoutManager
            if (layoutManager is GridLayoutManager) {
                outRect.top = spacing
            }
        }
    }

    /**
     * Inner class so onReceive can call the fragment's updateMenu.
     */
    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each of the listed actions rebuilds the whole menu, and any other action is ignored.
            when (intent.action) {
                "playerPositionUpdated", "bibleChanged", "BillingPricesUpdated", "resourcesLoaded", "BillingProductRestoredNotification", "UserOrgUpdatedNotification" -> {
                    updateMenu()
                }
                else -> {
                }
            }
        }
    }
}
