/*
 * Runs a full-text Bible search as the user types and shows the matches as cards in a grid. Text
 * edits and scope-tab changes both call performSearch, which restarts the Searcher over the
 * current Bible's search index between lower and upper book bounds taken from the selected tab.
 * The Searcher's callbacks build a fresh SearchResultsAdapter for each search, append results as
 * they arrive, and show or hide the no-results message when the search ends. Local broadcasts
 * rerun the search when the Bible changes and recompute the single-book scope when user settings
 * change. Tapping a card sends MainActivity to that result's position.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.Searcher
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList

class SearchFragment : Fragment() {

    /**
     * Current query text; an empty value stops searching and clears the results.
     */
    private var _searchQuery = ""
    /**
     * Index into _tabs: 0 is all books, 1 the Old Testament, 2 the New Testament, and 3 the single
     * book of _searchPosition.
     */
    private var _tabIndex = 0
    /**
     * Result index to scroll to once a search finishes with results; -1 means no scroll is
     * pending, and the value is reset to -1 after use.
     */
    private var _offset = -1
    private var _recyclerView: RecyclerView? = null
    private var _noResultsContainer: View? = null
    private var _noResultsTextView: TextView? = null
    private var _adapter: SearchResultsAdapter? = null
    /**
     * Position whose book sets the scope of tab 3 and whose short name labels that tab; it is null
     * until updateBookScope first runs.
     */
    private var _searchPosition: BiblePosition? = null
    private val _searcher = Searcher()
    private val _tabs = ArrayList<TabLayout.Tab>()

    private lateinit var _localBroadcastReceiver: LocalBroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val editText = view.findViewById<EditText>(R.id.search_input_edit_text)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit, including deleting down to empty, reruns the search with the whole
            // current text.
            override fun afterTextChanged(s: Editable?) {
                _searchQuery = s.toString()
                performSearch()
            }
        })

        val tabLayout = view.findViewById<TabLayout>(R.id.search_scope_tab_strip)
        _tabs.add(tabLayout.newTab().setText(R.string.all))
        _tabs.add(tabLayout.newTab().setText(R.string.oldtestament_abbrv))
        _tabs.add(tabLayout.newTab().setText(R.string.newtestament_abbrv))
        // The fourth tab starts with no label; updateBookScope fills it with the current book's
        // short name.
        _tabs.add(tabLayout.newTab())
        for (tab in _tabs) {
            tabLayout.addTab(tab)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab's position in _tabs is the scope code that minScope and maxScope read.
                _tabIndex = _tabs.indexOf(tab)
                performSearch()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        _recyclerView = view.findViewById(R.id.search_recycler_view)
        _recyclerView?.layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.card_column_count))

        _noResultsContainer = view.findViewById(R.id.search_no_results_text_container)
        _noResultsTextView = view.findViewById(R.id.search_no_results_message_text_view)

        _searcher.setOnSearchResultListener(object : Searcher.OnSearchResultListener {
            override fun onSearchStarted() {
                // Because each search gets a new adapter, results from an earlier query are
                // dropped rather than merged.
                _adapter = SearchResultsAdapter(requireContext())
                _adapter?.setOnItemClickListener(object : SearchResultsAdapter.OnItemClickListener {
                    override fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult?) {
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        intent.action = "newPosition"
                        // The cast selects the Parcelable overload of putExtra, so MainActivity
                        // receives the result's position under positionStart with the action
                        // newPosition.
                        intent.putExtra("positionStart", result?.position as Parcelable?)
                        startActivity(intent)
                    }
                })
                _recyclerView?.adapter = _adapter
            }

            override fun onSearchResult(result: Searcher.SearchResult?) {
                if (result != null) _adapter?.addItem(result)
            }

            override fun onSearchFinished(cancelled: Boolean) {
                // Runs for both cancelled and completed searches; with no adapter or zero items,
                // the no-results message naming the query is shown.
                if ((_adapter?.itemCount ?: 0) > 0) {
                    _noResultsContainer?.visibility = View.GONE
                    if (_offset != -1) {
                        if (_recyclerView?.layoutManager != null) {
                            // Scrolling happens only when a layout manager exists, so a pending
                            // offset is kept until one is attached.
                            _recyclerView?.layoutManager?.scrollToPosition(_offset)
                            _offset = -1
                        }
                    }
                } else {
                    _noResultsContainer?.visibility = View.VISIBLE
                    _noResultsTextView?.text = getString(R.string.search_no_results_message, _searchQuery)
                }
            }
        })

        val broadcastManager = LocalBroadcastManager.getInstance(requireContext())
        _localBroadcastReceiver = LocalBroadcastReceiver()
        // Both actions share one receiver, which dispatches on the intent action; it is
        // unregistered in onDestroy.
        broadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("bibleChanged"))
        broadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("userSettingsChanged"))

        // Sets the tab-3 label and scope before any query has been typed.
        updateBookScope()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The title and analytics screen name are refreshed only when the fragment becomes
            // visible.
            requireActivity().setTitle(R.string.search)
            AnalyticsTracker.Tracker().setScreenName("Search")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is created in onViewCreated, so this check skips unregistering when the
        // view was never created.
        if (this::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_localBroadcastReceiver)
        }
    }

    private fun updateBookScope() {
        // With no saved position, falls back to the default book with the other two position
        // fields set to 0.
        var bp = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
        if (bp == null) bp = BiblePosition(AppSettings.getInt("defaultBook"), 0, 0)
        // When the saved book matches the current scope, the search is simply rerun; otherwise the
        // scope moves to the new book and tab 3 is relabelled before rerunning.
        if (_searchPosition !== null && _searchPosition?.book == bp.book) performSearch() else {
            _searchPosition = bp
            val book = Library.manager().currentBible.getBook(bp)
            _tabs[3].setText(book.shortName)
            performSearch()
            performSearch()
        }
    }

    private fun performSearch() {
        if (!TextUtils.isEmpty(_searchQuery)) {
            val bible = Managers.get(Library::class.java).currentBible
            val minScope = minScope
            val maxScope = maxScope
            // Any running search is stopped before a new one starts over the current Bible's index
            // within the tab's book bounds.
            _searcher.stop()
            _searcher.search(bible.getSearchIndex(), _searchQuery, minScope, maxScope)
        } else {
            // Clearing the adapter removes old results, and the no-results message is hidden
            // because nothing was searched.
            _adapter = null
            _recyclerView?.adapter = null
            _noResultsContainer!!.visibility = View.GONE
        }
    }

    /**
     * Lowest book index in scope. Example with an Old Testament of 39 books: tab 2 gives 39, so
     * the search starts just after the Old Testament; tab 3 gives the scope book; tabs 0 and 1
     * give 0.
     */
    private val minScope: Int
        get() {
            var bookIndex = 0
            when (_tabIndex) {
                2 -> bookIndex = Managers.get(Library::class.java).currentBible.oldTestament.getBooks().size
                3 -> if (_searchPosition != null) bookIndex = _searchPosition!!.book
            }
            return bookIndex
        }

    /**
     * Highest book index in scope. With 39 Old Testament books, tab 1 gives 38, tab 3 gives the
     * scope book so that min and max are equal, and tabs 0 and 2 leave Int.MAX_VALUE as an open
     * upper bound.
     */
    private val maxScope: Int
        get() {
            var scope = Int.MAX_VALUE
            when (_tabIndex) {
                1 -> scope = Managers.get(Library::class.java).currentBible.oldTestament.getBooks().size - 1
                3 -> if (_searchPosition != null) scope = _searchPosition!!.book
            }
            return scope
        }

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // bibleChanged only reruns the query, while userSettingsChanged may first move the
            // single-book scope.
            when (intent.action) {
                "bibleChanged" -> performSearch()
                "userSettingsChanged" -> updateBookScope()
            }
        }
    }

    /**
     * Adapter for one search's results; each card's tag holds its result, so the single shared
     * click listener can tell which card was tapped.
     */
    private class SearchResultsAdapter(context: Context) : AnimatedRecyclerViewAdapter<Searcher.SearchResult, ResultViewHolder>(context), View.OnClickListener {
        private val _inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Read once, so card titles use the Bible that was current when this adapter, and its
         * search, began.
         */
        private val _bible: Bible = Managers.get(Library::class.java).currentBible
        private var _listener: OnItemClickListener? = null

        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult?)
        }

        fun setOnItemClickListener(l: OnItemClickListener) {
            _listener = l
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val view = _inflater.inflate(R.layout.card_search_result, parent, false)
            val holder = ResultViewHolder(view)
            // The adapter handles clicks for every card itself and reads the result back from the
            // view tag.
            holder.itemView.setOnClickListener(this)
            return holder
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val result: Searcher.SearchResult = getItem(position)!!
            holder.positionTextView.text = _bible.getPositionTitle(result.position, Bible.PositionTitleFormat.FULL)
            // Result text is rendered as HTML; the overload with flags exists only from API 24, so
            // older versions use the deprecated form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.descriptionTextView.text = Html.fromHtml(result.text, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION") holder.descriptionTextView.text = Html.fromHtml(result.text)
            }
            holder.setTag(result)
        }

        override fun onClick(v: View) {
            val id = v.id
            val result = v.tag as Searcher.SearchResult
            notifyClick(id, result)
        }

        private fun notifyClick(id: Int, result: Searcher.SearchResult) {
            if (_listener != null) {
                // The reported position comes from looking the result up in the adapter's items at
                // click time, not from the view holder.
                _listener!!.onItemClick(id, indexOf(result), result)
            }
        }
    }

    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var positionTextView: TextView = itemView.findViewById(R.id.search_result_card_title_text_view)
        var descriptionTextView: TextView = itemView.findViewById(R.id.search_result_card_description_text_view)

        fun setTag(tag: Any?) {
            itemView.tag = tag
        }
    }
}
