/*
 * Fetches a JSON description of remote playlists for the current bible's language on a background
 * thread, then parses it on the main thread and shows the playlists in a two-column grid with an
 * optional full-width banner header. Control runs from loadRemotePlaylist to processPlaylists to
 * updateUI, which builds a fresh GridAdapter, a GridLayoutManager with GridSpanLookup and a
 * GridItemDecoration on each successful load. The _loading flag stops overlapping fetches, and a
 * local "bibleChanged" broadcast starts a reload. Layout changes keep the grid centred through
 * side padding, and tapping a tile opens RemotePlaylistDetailsActivity with that playlist.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.RemotePlaylistDetailsActivity
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import kotlin.concurrent.thread
import org.json.JSONObject
import org.slf4j.LoggerFactory

class RemotePlaylistsFragment : Fragment() {

    private val logger = LoggerFactory.getLogger(RemotePlaylistsFragment::class.java)
    private lateinit var _recyclerView: RecyclerView
    private var _loaded = false
    /**
     * True from the start of a fetch until its response has been parsed or the fetch has failed,
     * so that only one fetch runs at a time.
     */
    private var _loading = false
    /**
     * Banner image URLs from the last parsed response; the dark variant falls back to the normal
     * banner when the response has no "bannerDark".
     */
    private var _banner: String? = null
    private var _bannerDark: String? = null
    /**
     * Stays null until a response contains a "playlists" array, and keeps its previous value if a
     * later response has none.
     */
    private var _playlists: List<RemotePlaylist>? = null
    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The grid is re-centred on every layout change because the recycler's width is only known
        // after layout.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGridPadding() }

        _recyclerView = view.findViewById(R.id.recycler_view)
        loadRemotePlaylist()

        // Register for bible changes from other parts of the app.
        _localBroadcastReceiver = LocalBroadcastReceiver()
        // This registration is undone in onDestroyView, which uses !! and so depends on this line
        // having run first.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregister for bible changes from other parts of the app.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver!!)
        _localBroadcastReceiver = null
    }

    /**
     * Does nothing while a fetch is in flight, so a bible change that arrives during a fetch does
     * not trigger a second one.
     */
    private fun loadRemotePlaylist() {
        if (!_loading) {
            _loaded = false
            _loading = true
            thread {
                val library = Library.manager().getCurrentBible()
                // The URL comes from a string resource that is formatted with the current bible's
                // language.
                val url = resources.getString(R.string.remote_playlists_url, library.getLanguage())
                try {
                    val urlConnection = NetworkUtils.createUrlConnection(url, NetworkHelper.getUserAgent())
                    urlConnection.connect()

                    // Only status 200 counts as success; any other status, such as 404, is logged
                    // and the grid is left unchanged.
                    if (urlConnection.responseCode == 200) {
                        val json = JSONObject(FileUtils.read(urlConnection.inputStream))
                        // Parsing and the UI update are posted to the main thread because they
                        // touch views; if the fragment's view is gone by then, only the flag is
                        // cleared.
                        Handler(Looper.getMainLooper()).post {
                            if (view != null) {
                                processPlaylists(json)
                            } else {
                                _loading = false
                            }
                        }
                    } else {
                        logger.error("failed to get remote playlists: ${urlConnection.responseCode} - ${urlConnection.responseMessage}")
                        // Clearing the flag lets a later bible change retry the fetch.
                        _loading = false
                    }
                } catch (e: Exception) {
                    logger.error("error fetching remote playlists: ${e.message}")
                    _loading = false
                }
            }
        }
    }

    private fun processPlaylists(json: JSONObject) {
        // optString returns an empty string, not null, when the key is missing, so the adapter's
        // isNullOrEmpty checks are what treat a missing banner as no header.
        _banner = json.optString("banner")
        _bannerDark = json.optString("bannerDark", _banner)
        // optJSONArray gives null when "playlists" is missing or is not an array; the grid is then
        // rebuilt from the previous list, if there is one.
        val playlists = json.optJSONArray("playlists")
        if (playlists != null) {
            val list = mutableListOf<RemotePlaylist>()
            for (ii in 0 until playlists.length()) {
                // Missing fields inside an item become empty strings, or 0 for "sections", through
                // the opt getters.
                list.add(RemotePlaylist(
                        playlists.getJSONObject(ii).optString("title"),
                        playlists.getJSONObject(ii).optInt("sections"),
                        playlists.getJSONObject(ii).optString("description"),
                        playlists.getJSONObject(ii).optString("thumbnail"),
                        playlists.getJSONObject(ii).optString("thumbnailDark"),
                        playlists.getJSONObject(ii).optString("image"),
                        playlists.getJSONObject(ii).optString("file")))
            }
            _playlists = list
        }
        _loaded = true
        _loading = false
        updateUI()
    }

    /**
     * Rebuilds the whole grid each time it is called; with an empty or null list it leaves
     * whatever grid is already shown.
     */
    private fun updateUI() {
        _playlists?.let { playlists ->
            if (playlists.isNotEmpty()) {
                val adapter = GridAdapter(requireActivity(), playlists).also {
                    it.setOnClickListener(object : GridAdapter.OnClickListener {
                        override fun onClick(playlist: RemotePlaylist, position: Int) {
                            showPlaylist(playlist)
                        }
                    })
                    // After processPlaylists, _banner is never null, so this always runs; the
                    // adapter itself decides from emptiness whether a header row exists.
                    if (_banner != null) {
                        it.setBanner(_banner!!, _bannerDark)
                    }
                }
                // Two columns: playlist tiles take one span each and the header takes both through
                // GridSpanLookup.
                val maxSpan = 2
                val lm = GridLayoutManager(requireActivity(), maxSpan).also {
                    it.spanSizeLookup = GridSpanLookup(adapter, maxSpan)
                }
                _recyclerView.layoutManager = lm
                // The old decoration is removed first so that reloads do not stack extra spacing
                // on every item.
                if (_recyclerView.itemDecorationCount > 0) {
                    _recyclerView.removeItemDecorationAt(0)
                }
                // Each item gets half of the large spacing dimension as its top offset.
                _recyclerView.addItemDecoration(GridItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2))
                _recyclerView.adapter = adapter
            }
        }
    }

    private fun updateGridPadding() {
        val gridContentSize = resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)
        // Equal side padding centres the fixed-width content; for example, width 1080 with content
        // 800 gives 140 on each side, and a width below the content size gives negative padding.
        val recyclerPadding = (_recyclerView.width - gridContentSize) / 2
        _recyclerView.setPadding(
                recyclerPadding,
                _recyclerView.paddingTop,
                recyclerPadding,
                _recyclerView.paddingBottom
        )
    }

    private fun showPlaylist(playlist: RemotePlaylist) {
        val intent = Intent(requireActivity(), RemotePlaylistDetailsActivity::class.java)
        // putExtra only accepts a value it can store in a Bundle, so RemotePlaylist must be
        // Parcelable or Serializable for this to compile.
        intent.putExtra("playlist", playlist)
        startActivity(intent)
    }

    /**
     * When a banner is set, adapter position 0 is the header and every playlist is shifted down by
     * one position; without a banner, positions map straight to the list.
     */
    private class GridAdapter(context: Context, playlists: List<RemotePlaylist>) : RecyclerView.Adapter<GridItemViewHolder>() {

        companion object {
            const val TYPE_HEADER = 0
            const val TYPE_PLAYLIST = 1
        }

        private val _context = context
        private val _playlists = playlists
        private var _listener: OnClickListener? = null
        private var _banner: String? = null
        private var _bannerDark: String? = null

        interface OnClickListener {
            fun onClick(playlist: RemotePlaylist, position: Int)
        }

        fun setOnClickListener(listener: OnClickListener) {
            _listener = listener
        }

        fun setBanner(bannerURL: String, bannerDarkURL: String?) {
            _banner = bannerURL
            _bannerDark = bannerDarkURL
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val id = if (viewType == TYPE_PLAYLIST) R.layout.remote_playlist_item else R.layout.remote_playlist_header
            val view = inflater.inflate(id, parent, false)
            return GridItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            // For example, 5 playlists plus a non-empty banner give 6 items.
            return _playlists.size + if (_banner.isNullOrEmpty()) 0 else 1
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                // Only position 0 can be the header, and only when a non-empty banner exists.
                position > 0 || _banner.isNullOrEmpty() -> TYPE_PLAYLIST
                else -> TYPE_HEADER
            }
        }

        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
            when (getItemViewType(position)) {
                TYPE_HEADER -> bindHeaderViewHolder(holder, position)
                TYPE_PLAYLIST -> bindPlaylistViewHolder(holder, position)
            }
        }

        private fun bindHeaderViewHolder(holder: GridItemViewHolder, position: Int) {
            if (DeviceUtils.isDarkMode()) {
                holder.imageView.setImageURL(_bannerDark)
            } else {
                holder.imageView.setImageURL(_banner)
            }
        }

        private fun bindPlaylistViewHolder(holder: GridItemViewHolder, position: Int) {
            // Converts the adapter position to a list index; with a banner, position 3 maps to
            // playlist 2.
            val p = position - if (_banner.isNullOrEmpty()) 0 else 1
            val playlist = _playlists[p]
            // Because the header fills a whole row, list index parity matches the column: even
            // indices sit in the left column and are pushed to its left edge, odd indices in the
            // right column are pushed to its right edge.
            if (p % 2 == 0) {
                alignLeft(holder)
            } else {
                alignRight(holder)
            }

            if (DeviceUtils.isDarkMode()) {
                holder.imageView.setImageURL(playlist.thumbnailDarkURL)
            } else {
                holder.imageView.setImageURL(playlist.thumbnailURL)
            }

            // The listener receives the list index p, not the adapter position.
            holder.itemView.setOnClickListener { _listener?.onClick(playlist, p) }
        }

        private fun alignLeft(holder: GridItemViewHolder) {
            (holder.itemView as? ConstraintLayout)?.also { layout ->
                val cs = ConstraintSet()
                // The holder's current constraints are cloned and edited, because recycled views
                // may still carry the opposite alignment from an earlier bind.
                cs.clone(layout)
                cs.connect(R.id.remote_playlist_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                cs.clear(R.id.remote_playlist_item_image_view, ConstraintSet.RIGHT)
                cs.applyTo(layout)
            }
        }

        private fun alignRight(holder: GridItemViewHolder) {
            (holder.itemView as? ConstraintLayout)?.also { layout ->
                val cs = ConstraintSet()
                cs.clone(layout)
                cs.connect(R.id.remote_playlist_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                cs.clear(R.id.remote_playlist_item_image_view, ConstraintSet.LEFT)
                cs.applyTo(layout)
            }
        }
    }

    private class GridItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: FSImageView = view.findViewById(R.id.remote_playlist_item_image_view)
    }

    private class GridItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val layoutManager = parent.layoutManager
            // Only a top offset is set; left, right and bottom stay zero.
            if (layoutManager is GridLayoutManager) { // Only apply top spacing
                outRect.top = spacing
            }
        }
    }

    private class GridSpanLookup(private val _adapter: GridAdapter, var _maxSpan: Int) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // The literal 0 is TYPE_HEADER, so the banner row spans all _maxSpan columns.
            return if (_adapter.getItemViewType(position) == 0) {
                _maxSpan
            } else {
                1
            }
        }
    }

    /**
     * Declared inner so that it can call the fragment's loadRemotePlaylist; it is registered only
     * between onViewCreated and onDestroyView.
     */
    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Load a new grid for the new bible.
            loadRemotePlaylist()
        }
    }
}
