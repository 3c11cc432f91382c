/*
 * Hosts the app's main screen: a toolbar with a navigation drawer, a bottom bar of six tabs, and
 * handlers for launch intents and https app links that move the Bible player to a position or
 * playlist. Each tab view carries an integer tag that is also its index into _tabFragments, so the
 * order of addTabFragment calls in setupTabs must match the tags. Fragments are kept in the
 * fragment manager and only shown or hidden. The toolbar and tab bar slide off-screen by changing
 * margins on spacer views, either by a scroll offset or by short animations. A local broadcast
 * receiver refreshes tab visibility when the Bible changes and re-checks the recommended Bible
 * when the organization updates. That check may download and install a Bible behind a blocking
 * progress dialog, guarded by _checkingForRecommendedBible.
 */
package com.jalrafen.audiobible.activity

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.fragment.DynamicMenuFragment
import com.jalrafen.audiobible.fragment.PlayerFragment
import com.jalrafen.audiobible.fragment.PlaylistsFragment
import com.jalrafen.audiobible.fragment.SearchFragment
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment
import com.jalrafen.audiobible.fragment.TabFragment
import com.jalrafen.audiobible.fragment.UserContentFragment
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

class MainActivity : BaseActivity() {
    /**
     * Holds the background install subscription from installBible so onDestroy can dispose it and
     * stop its callbacks after the activity is gone.
     */
    internal val _compositeDisposable = CompositeDisposable()

    private lateinit var _toolbar: Toolbar
    private lateinit var _toolbarMarginSpacer: View
    private lateinit var _tabBar: View
    private lateinit var _tabBarMarginSpacer: View
    private lateinit var _drawerLayout: DrawerLayout
    private lateinit var _drawerToggle: ActionBarDrawerToggle

    private lateinit var _homeTab: View
    private lateinit var _bibleTab: View
    private lateinit var _studyTab: View
    private lateinit var _playlistsTab: View
    private lateinit var _userContentTab: View
    private lateinit var _searchTab: View

    /**
     * Null until the first onTabSelected in onCreate. Its tag is what onSaveInstanceState stores
     * and what popInnerFragment uses to find the visible fragment.
     */
    private var _selectedTab: View? = null

    /**
     * Indexed by tab tag (0 home … 5 search), filled in setupTabs call order; getBibleTabFragment
     * relies on index 1 holding the PlayerFragment.
     */
    private var _tabFragments: MutableList<Fragment> = java.util.ArrayList()

    private lateinit var _localBroadcastReceiver: LocalBroadcastReceiver

    /**
     * True while an install started by checkForRecommendedBible is still running, so a second
     * UserOrgUpdatedNotification cannot start a second download. Every install outcome clears it.
     */
    internal var _checkingForRecommendedBible = false

    /**
     * Overwritten from the DO_UPDATES extra on every processed intent and consumed once in
     * onStart.
     */
    private var _doUpdates: Boolean = false

    internal val _logger = LoggerFactory.getLogger(MainActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        this._toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        this._toolbarMarginSpacer = findViewById(R.id.toolbar_margin_spacer)
        this._tabBar = findViewById(R.id.bottom_tabs)
        this._tabBarMarginSpacer = findViewById(R.id.tabs_margin_spacer)

        val openDrawerContentDescRes = R.string.drawer_open_description
        val closeDrawerContentDescRes = R.string.drawer_close_description
        
        this._drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        this._drawerToggle = ActionBarDrawerToggle(this,
                this._drawerLayout,
                _toolbar,
                openDrawerContentDescRes,
                closeDrawerContentDescRes)

        // This listener only fires while the drawer indicator is disabled, that is after
        // setDisplayHomeAsUpEnabled(true). The up arrow then pops the current tab's inner fragment
        // instead of opening the drawer.
        this._drawerToggle.toolbarNavigationClickListener = View.OnClickListener { popInnerFragment() }

        this._drawerLayout.addDrawerListener(this._drawerToggle)

        (this._drawerToggle as ActionBarDrawerToggle).syncState()
        // The drawer is closed first, so it is not left open when the user returns from settings.
        findViewById<View>(R.id.drawer_settings).setOnClickListener { hideNavigationDrawer(); startActivity(Intent(this, UserSettingsActivity::class.java)) }

        // Must run before anything that reads the lateinit tab views or _tabFragments, including
        // updateTabsForBible and tabForIndex below.
        setupTabs()

        this.updateTabsForBible()

        // Hides every tab fragment, including any the fragment manager restored from a previous
        // instance, so that the following onTabSelected leaves exactly one of them visible.
        this.hideAllTabs()
        if (savedInstanceState != null) {
            // A missing key yields -1, which tabForIndex maps to the home tab.
            val tabIndex = savedInstanceState.getInt(SELECTED_TAB_INDEX, -1)
            val newTab = this.tabForIndex(tabIndex)
            this.onTabSelected(newTab)
        } else {
            this.onTabSelected(this._homeTab)
        }

        // One receiver instance handles both actions; onDestroy unregisters it once for all its
        // filters.
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        this._localBroadcastReceiver = LocalBroadcastReceiver()
        var observedNotification = IntentFilter("UserOrgUpdatedNotification")
        localBroadcastManager.registerReceiver(this._localBroadcastReceiver, observedNotification)
        observedNotification = IntentFilter("bibleChanged")
        localBroadcastManager.registerReceiver(this._localBroadcastReceiver, observedNotification)

        val intent = intent
        this.processIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.processIntent(intent)
    }

    private fun processIntent(intent: Intent) {
        // The flag is reset on every intent, so an intent without the extra cancels a pending
        // update check that has not yet run in onStart.
        this._doUpdates = intent.getBooleanExtra(DO_UPDATES, false)

        when (intent.action) {

            ACTION_SHOW_PLAYLISTS -> {
                this.showPlaylists()
            }
            ACTION_NEW_PLAYLIST -> {
                // If the extra is absent the UUID is null and is passed on as is; the section and
                // item default to 0.
                val playlistUUID = intent.getStringExtra(PLAYLIST_UUID)
                val playlistSection = intent.getIntExtra(PLAYLIST_SECTION, 0)
                val playlistSectionItem = intent.getIntExtra(PLAYLIST_SECTION_ITEM, 0)

                this.getBibleTabFragment().jumpToPlaylist(playlistUUID, playlistSection, playlistSectionItem)

                this.onTabSelected(this._bibleTab)
            }
            ACTION_EXIT_PLAYLIST -> {
                this.getBibleTabFragment().exitPlaylist()

                this.onTabSelected(this._bibleTab)
            }
            ACTION_NEW_POSITION -> {
                // Both extras are optional at this point, but positionStart is dereferenced below
                // when there is no end position.
                val positionStart = intent.getParcelableExtra<Parcelable>(POSITION_START) as BiblePosition?
                val positionEnd = intent.getParcelableExtra<Parcelable>(POSITION_END) as BiblePosition?
                var amountToPlay = 0
                // With no end position, amountToPlay takes the start position's verse value; with
                // an end position it stays 0. A missing start extra throws at the !! operator.
                if (positionEnd == null)
                    amountToPlay = positionStart!!.verse
                (this.getBibleTabFragment() as PlayerFragment).jumpToPosition(positionStart, positionEnd, amountToPlay)

                this.onTabSelected(this._bibleTab)
            }
            // Only ACTION_VIEW reaches the app-link parser. Any other action, such as a plain
            // launcher start, falls through and only selects the tab chosen in onCreate.
            Intent.ACTION_VIEW -> jumpIfAppLink(intent)
        }
    }

    /**
     * The link's query carries type, val1, val2, val3 and an optional source. For
     * type=bible&val1=1&val2=3&val3=16 the one-based values become BiblePosition(0, 2, 15). For
     * type=playlist, val1 is the playlist id and val2 and val3 are the one-based section and item.
     */
    private fun jumpIfAppLink(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW && intent.scheme == "https") {
            val type = intent.data?.getQueryParameter("type")
            val val1 = intent.data?.getQueryParameter("val1")
            val val2 = intent.data?.getQueryParameter("val2")
            val val3 = intent.data?.getQueryParameter("val3")
            val source = intent.data?.getQueryParameter("source")

            // All four values must be present and non-empty, otherwise the link is ignored without
            // any log entry.
            if (!type.isNullOrEmpty() && !val1.isNullOrEmpty() && !val2.isNullOrEmpty() && !val3.isNullOrEmpty()) {
                _logger.info("Responding to app link: " + intent.data?.toString())
                // The type is matched case-sensitively, and any type other than bible or playlist
                // is ignored.
                if (type.equals("bible")) {
                    val book = val1.toIntOrNull()
                    val chapter = val2.toIntOrNull()
                    val verse = val3.toIntOrNull()
                    if (book != null && chapter != null && verse != null) {
                        // The player receives no end position and an amount of -1 for app links,
                        // unlike ACTION_NEW_POSITION, which computes the amount itself.
                        this.getBibleTabFragment().jumpToPosition(
                            BiblePosition(book - 1, chapter - 1, verse - 1),
                            null,
                            -1
                        )
                        this.onTabSelected(this._bibleTab)
                    } else {
                        _logger.error("app link position is not numeric: " + intent.data?.toString())
                    }
                } else if (type.equals("playlist")) {
                    val playlist = UserContentManager.manager().getPlaylist(val1)
                    if (playlist == null) {
                        // Without a source URL, a playlist that is not on the device cannot be
                        // fetched, so the link does nothing.
                        if (!source.isNullOrEmpty()) {
                            _logger.info("Specified playlist not on device. Downloading " + source)
                            // Network I/O cannot run on the main thread, so the download uses a
                            // plain background thread. The import and the tab switch are posted
                            // back to the main looper because they touch fragments and views.
                            thread {
                                try {
                                    val url = NetworkUtils.createUrlConnection(source, NetworkHelper.getUserAgent())
                                    url.connect()

                                    // A non-200 response is only logged; no import or jump
                                    // follows.
                                    if (url.responseCode != HttpURLConnection.HTTP_OK) {
                                        _logger.error("failed to get remote playlists: "
                                                + url.responseCode + " - " + url.responseMessage)
                                    } else {
                                        val stream = url.inputStream
                                        val xml = FileUtils.read(stream)
                                        Handler(Looper.getMainLooper()).post(Runnable {
                                            // After importing the downloaded XML, the code jumps
                                            // to val1, which assumes the imported playlist has
                                            // that id.
                                            Managers.get(UserContentManager::class.java).importPlaylist(null, xml)
                                            this.getBibleTabFragment().jumpToPlaylist(val1, val2.toInt() - 1, val3.toInt() - 1)

                                            this.onTabSelected(this._bibleTab)
                                        })
                                    }
                                } catch (e: Exception) {
                                    // Covers connection, response and read failures on the
                                    // background thread. The user sees nothing, and the app stays
                                    // on its current tab.
                                    _logger.error("failed to get remote playlist: " + e.message)
                                }
                            }
                        }
                    } else {
                        // Section and item are parsed with toInt, so a non-numeric value throws
                        // NumberFormatException here instead of being logged as in the bible
                        // branch.
                        this.getBibleTabFragment().jumpToPlaylist(val1, val2.toInt() - 1, val3.toInt() - 1)

                        this.onTabSelected(this._bibleTab)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs the recommended-Bible check once per intent that asked for it. Clearing the flag
        // stops later restarts, such as returning from settings, from repeating it.
        if (this._doUpdates) {
            this.checkForRecommendedBible()

            this._doUpdates = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tag is the tab index set in setupTabs. If no tab is selected nothing is saved, and a
        // restore falls back to home.
        val index = this._selectedTab?.tag
        if (index is Int) {
            outState.putInt(SELECTED_TAB_INDEX, index)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        this._compositeDisposable.dispose()

        // The lateinit receiver may not have been assigned if onCreate stopped early, and reading
        // it unset would throw.
        if (this::_localBroadcastReceiver.isInitialized) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(this._localBroadcastReceiver)
        }
    }

    /**
     * Back first pops a tab's inner screen when the up arrow is showing. Otherwise it closes an
     * open drawer, and only when neither applies does it leave the activity.
     */
    override fun onBackPressed() {
        if (this.displayHomeAsUpEnabled) {
            this.popInnerFragment()
        } else if (!this.hideNavigationDrawer()) {
            super.onBackPressed()
        }
    }

    private fun popInnerFragment() {

        // _selectedTab is set by onTabSelected during onCreate, so it is non-null from then on.
        // Only TabFragment subclasses take part; other fragments ignore the request.
        val fragment = this.getTabFragment(this._selectedTab!!)

        if (fragment is TabFragment) {
            fragment.onBackPressed()
        }
    }

    /**
     * Swaps the hamburger icon for the up arrow when show is true. syncState runs after the
     * superclass change so the toggle redraws its indicator for the new state.
     */
    override fun setDisplayHomeAsUpEnabled(show: Boolean) {
        (this._drawerToggle as ActionBarDrawerToggle).isDrawerIndicatorEnabled = !show

        super.setDisplayHomeAsUpEnabled(show)

        (this._drawerToggle as ActionBarDrawerToggle).syncState()
    }

    /**
     * Undoes setTitleView by hiding the custom view and showing the plain title again.
     */
    override fun setTitle(titleId: CharSequence?) {
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        super.setTitle(titleId)
    }

    /**
     * The view is inflated with no parent, so it gets explicit full-width, wrap-height toolbar
     * layout params here. It replaces the plain title until setTitle is called.
     */
    fun setTitleView(layoutId: Int) {
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val layoutInflator = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        val titleView = layoutInflator.inflate(layoutId, null)

        val params = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT)

        supportActionBar?.setCustomView(titleView, params)
    }

    /**
     * Returns whether the drawer was open and is now closing, so onBackPressed knows whether back
     * was consumed.
     */
    fun hideNavigationDrawer(): Boolean {
        if (this._drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this._drawerLayout.closeDrawer(GravityCompat.START)
            return true
        } else {
            return false
        }

    }

    /**
     * Public entry for relative moves: diff is added to each bar's current spacer margin, then
     * clamped by offsetBar.
     */
    fun offsetUI(diff: Int) {

        this.offsetUI(diff, false)
    }

    private fun offsetUI(offset: Int, absolute: Boolean) {

        this.offsetBar(this._toolbar, this._toolbarMarginSpacer, offset, absolute, false)

        this.offsetBar(this._tabBar, this._tabBarMarginSpacer, offset, absolute, true)
    }

    /**
     * Sets the spacer margin that pushes the bar off-screen: bottomMargin for the toolbar,
     * topMargin for the tab bar. The result is clamped to 0…bar height, 0 meaning fully shown.
     * Example with a 56 px tab bar and topMargin 40: a relative offset of +30 gives 70, clamped to
     * 56; −50 gives −10, clamped to 0. Reassigning layoutParams makes the spacer relayout with the
     * new margin.
     */
    private fun offsetBar(headerView: View,
    							 spaceView: View,
    							 offset: Int,
    							 absolute: Boolean,
    							 topIsEdge: Boolean) {
        // A spacer whose params carry no margins is left untouched.
        val layoutParams = spaceView.layoutParams as? ViewGroup.MarginLayoutParams

        if (layoutParams != null) {
            var adjustedOffset = offset
            if (!absolute) {
                adjustedOffset += if (topIsEdge) layoutParams.topMargin else layoutParams.bottomMargin
            }
            val headerHeight = headerView.height
            val fixedOffset = adjustedOffset.coerceAtMost(headerHeight).coerceAtLeast(0)

            if (topIsEdge) {
                layoutParams.topMargin = fixedOffset
            } else {
                layoutParams.bottomMargin = fixedOffset
            }

            spaceView.layoutParams = layoutParams
        }
    }

    /**
     * Snaps each bar to fully shown or fully hidden after a partial scroll offset, animating from
     * its current margin.
     */
    fun adjustUI() {
        this.adjustBar(this._toolbar, this._toolbarMarginSpacer, false)

        this.adjustBar(this._tabBar, this._tabBarMarginSpacer, true)
    }

    private fun adjustBar(headerView: View, spaceView: View, topIsEdge: Boolean) {
        val layoutParams = spaceView.layoutParams as? ViewGroup.MarginLayoutParams

        if (layoutParams != null) {
            val value = if (topIsEdge) layoutParams.topMargin else layoutParams.bottomMargin
            val headerHeight = headerView.height
            val start: Int
            val end: Int
            // The midpoint uses integer division. For a 56 px bar, a margin of 28 animates to 0
            // (shown) and a margin of 29 animates to 56 (hidden).
            if (value <= headerHeight / 2) {
                start = value
                end = 0
            } else {
                start = value
                end = headerHeight
            }
            val animation = ValueAnimator.ofInt(start, end)
            val interpolator = LinearInterpolator()
            animation.interpolator = interpolator
            animation.duration = 250

            // Each animation frame passes an absolute value, so offsetBar sets the margin directly
            // and still clamps it to the bar's height.
            animation.addUpdateListener { animation1 -> this@MainActivity.offsetBar(headerView, spaceView, animation1.animatedValue as Int, true, topIsEdge) }

            animation.start()
        }
    }

    /**
     * Animates both bars' margins to their full heights over 250 ms, moving them off-screen.
     */
    fun hideUI() {
        this.showBar(this._toolbar, this._toolbarMarginSpacer, false, false)

        this.showBar(this._tabBar, this._tabBarMarginSpacer, true, false)
    }

    /**
     * Animates both bars' margins back to 0 over 250 ms.
     */
    fun showUI() {
        this.showBar(this._toolbar, this._toolbarMarginSpacer, false, true)

        this.showBar(this._tabBar, this._tabBarMarginSpacer, true, true)
    }

    private fun showBar(headerView: View,
    						 spaceView: View,
    						 topIsEdge: Boolean,
    						 show: Boolean) {
        val layoutParams = spaceView.layoutParams as? ViewGroup.MarginLayoutParams

        if (layoutParams != null) {
            val start = if (topIsEdge) layoutParams.topMargin else layoutParams.bottomMargin
            val end = if (show) 0 else headerView.height
            val animation = ValueAnimator.ofInt(start, end)
            val interpolator = LinearInterpolator()
            animation.interpolator = interpolator
            animation.duration = 250

            animation.addUpdateListener { animation1 -> this@MainActivity.offsetBar(headerView, spaceView, animation1.animatedValue as Int, true, topIsEdge) }

            animation.start()
        }
    }

    /**
     * The activated state marks the current tab. Reselecting it does nothing. Otherwise the up
     * arrow and subtitle are reset, the activated mark moves, and the fragment whose index equals
     * the tab's tag is shown.
     */
    fun onTabSelected(newTab: View) {
        if (newTab.isActivated) {
            // user selected the current tab. Exit early
            return
        }

        this.setDisplayHomeAsUpEnabled(false)

        this.subTitle = null

        if (this._selectedTab != null) {
            this._selectedTab!!.isActivated = false
        }

        newTab.isActivated = true

        this.showTabFragment(newTab.tag as Int)

        this._selectedTab = newTab
    }

    /**
     * Each tag must equal the position of the addTabFragment call that follows it, because tags
     * double as indices into _tabFragments. Hidden tabs still get a fragment, so the indices stay
     * aligned.
     */
    private fun setupTabs() {

        this._homeTab = findViewById(R.id.main_tab_home)
        this._homeTab.tag = 0
        this.addTabFragment(DynamicMenuFragment::class.java)

        this._bibleTab = findViewById(R.id.main_tab_bible)
        this._bibleTab.tag = 1
        this.addTabFragment(PlayerFragment::class.java)

        this._studyTab = findViewById(R.id.main_tab_study)
        this._studyTab.tag = 2
        this.addTabFragment(StudyOptionsContainerFragment::class.java)
        // With no Library manager or no current Bible, the safe calls yield null and the study tab
        // stays hidden.
        val currentBible = Library.manager()?.currentBible
        this._studyTab.visibility = if (currentBible?.isStudy == true)
            View.VISIBLE
        else
            View.GONE

        this._playlistsTab = findViewById(R.id.main_tab_playlists)
    	this._playlistsTab.tag = 3
    	this.addTabFragment(PlaylistsFragment::class.java)

        this._playlistsTab.visibility =
            if (!this.resources.getBoolean(R.bool.show_playlist_tab))
                View.GONE
            else
                View.VISIBLE

        this._userContentTab = findViewById(R.id.main_tab_user_content)
        this._userContentTab.tag = 4
        addTabFragment(UserContentFragment::class.java)

        this._searchTab = findViewById(R.id.main_tab_search)
        this._searchTab.tag = 5
        this.addTabFragment(SearchFragment::class.java)
    }

    /**
     * Any index that is not a known tag, including -1, maps to the home tab.
     */
    private fun tabForIndex(tabIndex: Int): View {
        return when (tabIndex) {
            this._bibleTab.tag as Int -> this._bibleTab
            this._studyTab.tag as Int -> this._studyTab
            this._playlistsTab.tag as Int -> this._playlistsTab
            this._userContentTab.tag as Int -> this._userContentTab
            this._searchTab.tag as Int -> this._searchTab
            else -> this._homeTab
        }
    }

    // region Fragments

    private fun <T : Fragment> addTabFragment(tabClass: Class<T>) {
        // If it already exists
        var frag: Fragment? = supportFragmentManager.fragments.firstOrNull { it.javaClass == tabClass }

        // After recreation the fragment manager restores fragments by itself. Reusing one of the
        // same class avoids adding a duplicate on top of it.
        if (frag == null) {
            // Creating the fragment reflectively requires a public no-argument constructor. New
            // fragments are added hidden and committed synchronously, so they exist before the
            // first show transaction.
            frag = tabClass.newInstance()

            // Add it
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, frag)
                    .hide(frag)
                    .commitNow()
        }

        // And make sure we've stashed it
        this._tabFragments.add(frag!!)
    }

    /**
     * Shows only the fragment at tabToShow and hides every other one; -1 hides them all. The
     * commit is asynchronous, unlike the synchronous add in addTabFragment. Title and custom view
     * are both switched off so the newly shown tab can set its own.
     */
    private fun showTabFragment(tabToShow: Int) {
        this.supportActionBar?.setDisplayShowCustomEnabled(false)
        this.supportActionBar?.setDisplayShowTitleEnabled(false)

        val transaction = this.supportFragmentManager.beginTransaction()

        for (i in this._tabFragments.indices) {
            if (i == tabToShow) {
                transaction.show(this._tabFragments[i])
            } else if (i >= 0) {
                transaction.hide(this._tabFragments[i])
            }
        }

        transaction.commit()
    }

    /**
     * Used only during onCreate, before a tab is chosen, to start with every fragment hidden.
     */
    private fun hideAllTabs() {
        if (this._selectedTab != null) {
            this._selectedTab!!.isActivated = false
        }

        this.showTabFragment(-1)
    }

    private fun getTabFragment(tab: View): Fragment {

        val index = tab.tag as Int

        return this.getTabFragment(index)
    }

    /**
     * An index outside 0…5 throws IndexOutOfBoundsException.
     */
    private fun getTabFragment(tabIndex: Int): Fragment {

        return this._tabFragments[tabIndex]
    }

    /**
     * The cast holds because the bible tab's tag is 1 and PlayerFragment is the second fragment
     * added.
     */
    internal fun getBibleTabFragment(): PlayerFragment {
        return this._tabFragments[this._bibleTab.tag as Int] as PlayerFragment
    }

    private fun showPlaylists() {
        if (this._playlistsTab.visibility == View.VISIBLE) {
            this.onTabSelected(this._playlistsTab)
        } else {
            val intent = Intent(this, PlaylistsActivity::class.java)

            startActivity(intent)
        }
    }

    // endregion

    private fun updateTabsForBible() {
        // Hides the search tab when there is no current Bible or its search index is null or
        // empty. If the search tab was selected, home is selected first so a hidden tab is not
        // left active. The study tab follows the Bible's isStudy flag.
        val currentBible = Library.manager()?.currentBible

        if (currentBible?.searchIndex.isNullOrEmpty()) {
            if (this._searchTab.isActivated)
                this.onTabSelected(this._homeTab)

            this._searchTab.visibility = View.GONE
        } else {
            this._searchTab.visibility = View.VISIBLE
        }

        this._studyTab.visibility = if (currentBible?.isStudy == true) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing while an install is in progress, or when the organization menu is missing or
     * names no recommended Bible.
     */
    private fun checkForRecommendedBible() {
        if (!this._checkingForRecommendedBible) {
            val organization = OrganizationSettings.getDynamicMenu()
            if (organization != null) {
                val set = UserSettings.recommendedBibleSetForAppLanguage
                val recommended = organization.recommendedBibleId

                if (!recommended.isNullOrEmpty()) {
                    val bibleVersion = Library.manager().getBible(recommended)

                    // An installed recommendation becomes current in two cases: when there is no
                    // current Bible, or when the preferred locale differs from the previous one
                    // and the recommendation differs, ignoring case, from the one recorded for the
                    // app language. The && binds tighter than the ||, so a null current Bible
                    // switches regardless of locale.
                    if (bibleVersion != null) { // Exists. Check if it's a new recommendation.
                        if (Library.manager().currentBible == null
                                || UserSettings.getPreferredLocale() != UserSettings.getPreviousLocale() && !recommended.equals(set, ignoreCase = true)) {
                            // New recommendation. Set. See if we should switch to it.
                            UserSettings.recommendedBibleSetForAppLanguage = recommended

                            Library.manager().currentBible = bibleVersion
                            this._checkingForRecommendedBible = false
                        }
                        // Else same old, same old. Ignore.
                    } else {
                        // A missing recommendation is downloaded only if it differs, ignoring
                        // case, from the one already recorded as set. The id is stored as asked
                        // before the install starts.
                        if (!recommended.equals(set, ignoreCase = true)) {
                            UserSettings.askedToInstallBibleForAppLanguage = recommended

                            // Held while the install runs; its end clears it.
                            this._checkingForRecommendedBible = true
                            this.installBible(recommended)
                        }
                        // Else already said that to user. Ignore.
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with a 0–100 bar while LoginManager downloads the content
     * item. A successful download is installed on an I/O thread, then selected as the current
     * Bible if the library can now find it. Every success or failure path dismisses the dialog and
     * clears _checkingForRecommendedBible.
     */
    private fun installBible(bibleID: String) {
        val builder = AlertDialog.Builder(this)
        		.setCancelable(false)
        		.setView(R.layout.loading_dialog)
        		.create()

        // The dialog must be shown first, because an AlertDialog's content view is not created
        // until then, and the findViewById calls below would return null.
        builder.show()

        builder.findViewById<TextView>(R.id.loading_dialog_title).text = this.getString(R.string.please_wait)
        val message = builder.findViewById<TextView>(R.id.loading_dialog_message)
        message.text = this.getString(R.string.preparing_to_download_bible_msg)
        builder.setCanceledOnTouchOutside(false)

        val progress = builder.findViewById<ProgressBar>(R.id.loading_dialog_progress_bar)
        progress.isIndeterminate = false
        progress.max = 100

        Managers.get(LoginManager::class.java).getAppContentItemAsync(bibleID,
                object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem?> {
                    override fun onStart(`object`: BibleAppContentItem?) {
                        message.text = getString(R.string.downloading_bible_message_format,
                                `object`?.name)
                    }

                    override fun onProgress(`object`: BibleAppContentItem?, value: Float) {
                        // The float progress is truncated toward zero, for example 42.9 becomes
                        // 42. It is shown against the max of 100 set above.
                        progress.progress = value.toInt()
                    }

                    override fun onSuccess(bibleItem: BibleAppContentItem?) {
                        message.text = getString(R.string.installing_new_bible_format, bibleItem?.name)
                        progress.progress = 100
                        // The installation reports no progress, so the bar switches to
                        // indeterminate after the download reaches 100.
                        progress.isIndeterminate = true

                        // The analytics event and the Library install both run on an I/O thread.
                        // The callable always returns true, and the subscriber ignores that value.
                        val single = Single.fromCallable {
                            AnalyticsTracker.Tracker()
                                .sendEventWithCategory(
                                    "available bibles",
                                    "download",
                                    bibleItem?.name,
                                    0
                                )
                            Managers.get(Library::class.java).installBible(bibleItem?.localFile)
                            true
                        }.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())

                        _compositeDisposable.add(single.subscribe({ isComplete ->
                            val bibleVersion = Library.manager().getBible(bibleID)
                            if (bibleVersion != null) {
                                Library.manager().currentBible = bibleVersion

                                UserSettings.recommendedBibleSetForAppLanguage = bibleID
                            }

                            builder.dismiss()
                            _checkingForRecommendedBible = false
                        }, { e ->
                            _logger.error("failed to install bible: " + e.message)
                            builder.dismiss()
                            _checkingForRecommendedBible = false
                        }))
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        builder.dismiss()

                        // The loading dialog is replaced by an error dialog showing the message
                        // from LoginManager.
                        AlertDialog.Builder(this@MainActivity)
                                .setTitle(getString(R.string.error_downloading_bible))
                                .setMessage(errorMessage)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(getString(R.string.ok), null).show()

                        _checkingForRecommendedBible = false
                    }
                }
        )
    }

    // region BroadcastReceiver

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {

        /**
         * LocalBroadcastManager delivers on the main thread, so both handlers may touch views
         * directly.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "UserOrgUpdatedNotification" -> {
                    this@MainActivity.checkForRecommendedBible()
                }
                "bibleChanged" -> {
                    this@MainActivity.updateTabsForBible()
                }
            }
        }
    }

    // endregion

    companion object {
        /**
         * Intent actions and extra keys read by processIntent; other components use them to open
         * this activity at a position or playlist.
         */
        const val ACTION_NEW_POSITION = "newPosition"
        const val ACTION_NEW_PLAYLIST = "newPlaylist"
        const val ACTION_EXIT_PLAYLIST = "exitPlaylist"
        const val ACTION_SHOW_PLAYLISTS = "showPlaylists"
        const val POSITION_START = "positionStart"
        const val POSITION_END = "positionEnd"
        const val PLAYLIST_UUID = "playlistUUID"
        const val PLAYLIST_SECTION = "playlistSection"
        const val PLAYLIST_SECTION_ITEM = "playlistSectionItem"

        /**
         * Boolean extra; when true, onStart runs the recommended-Bible check once.
         */
        const val DO_UPDATES = "doUpdates"

        /**
         * Bundle key for the selected tab's index, written in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val SELECTED_TAB_INDEX = "selectedTabIndex"

        /** Opens the reader on the playlist at that section and item. */
        @JvmStatic
        fun playlistIntent(context: Context, playlistUUID: String, section: Int, item: Int): Intent =
            Intent(context, MainActivity::class.java).setAction(ACTION_NEW_PLAYLIST)
                .putExtra(PLAYLIST_UUID, playlistUUID)
                .putExtra(PLAYLIST_SECTION, section)
                .putExtra(PLAYLIST_SECTION_ITEM, item)
    }
}
