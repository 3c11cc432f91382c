/*
 * Shows the user's personal-content screen: a header row with account buttons above one row per
 * content section, each opening its own activity. The section list is built once from resources in
 * onCreate, and the adapter gets its own copy of it. Clicks go back through the adapter's
 * OnClickListener to performAccountAction or performContentAction, which start an activity or log
 * out. Login and logout broadcasts make the adapter rebind, so the header tracks the session. The
 * receiver is registered in onViewCreated and removed in onDestroy.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.BookmarksActivity
import com.jalrafen.audiobible.activity.FSAccountCreatorActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.HighlightsActivity
import com.jalrafen.audiobible.activity.HistoryActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.PlaylistsActivity
import com.jalrafen.audiobible.activity.TagsActivity
import com.jalrafen.audiobible.activity.UserNotesActivity
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.util.AnalyticsTracker
import kotlin.reflect.KClass

class UserContentFragment : Fragment() {
    /**
     * One list row: its label, an optional icon, and the activity class that startActivity
     * launches when the row is tapped.
     */
    private class ContentSection(val title: String, val drawable: Drawable?, val activity: KClass<out Activity>)

    /**
     * Set in onCreate and read by onViewCreated and performContentAction, which both run after it.
     * Its order decides row order, so index 0 is the first row under the header.
     */
    private lateinit var _contentList: List<ContentSection>
    private var _localBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _contentList = mutableListOf<ContentSection>().apply {
            // The playlists row is added only when this boolean resource is false. That gives six
            // sections, or five when the resource is true.
            if (!resources.getBoolean(R.bool.show_playlist_tab)) {
                add(ContentSection(resources.getString(R.string.playlists_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_playlist, null), PlaylistsActivity::class))
            }
            add(ContentSection(resources.getString(R.string.bookmarks), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_bookmark, null), BookmarksActivity::class))
            add(ContentSection(resources.getString(R.string.highlights), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_highlights, null), HighlightsActivity::class))
            add(ContentSection(resources.getString(R.string.user_notes_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_notes, null), UserNotesActivity::class))
            add(ContentSection(resources.getString(R.string.history_activity_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_history, null), HistoryActivity::class))
            add(ContentSection(resources.getString(R.string.tags_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_tag, null), TagsActivity::class))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter reports section indexes, not adapter positions. These line up with
        // _contentList because setContentSections copies it in the same order.
        val adapter = UserContentAdapter(requireActivity()).apply {
            setContentSections(_contentList)
            setOnClickListener(object : UserContentAdapter.OnClickListener {
                override fun onAccountActionClick(action: UserContentAdapter.AccountAction) {
                    performAccountAction(action)
                }

                override fun onContentSectionClick(position: Int) {
                    performContentAction(position)
                }
            })
        }

        recyclerView.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // for if user logs in or out
        _localBroadcastReceiver = object : BroadcastReceiver() {
            // Every rebind takes a fresh login reading in the header. Section rows rebind too but
            // show the same data.
            override fun onReceive(context: Context?, intent: Intent?) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        LocalBroadcastManager.getInstance(requireContext()).apply {
            // The same receiver is registered once per action.
            // LocalBroadcastManager.unregisterReceiver drops every filter for a receiver, so one
            // call in onDestroy is enough.
            registerReceiver(_localBroadcastReceiver!!, IntentFilter("UserloggedInNotification"))
            registerReceiver(_localBroadcastReceiver!!, IntentFilter("UserloggedOutNotification"))
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Runs only when the fragment is shown through hide/show transactions, not on first
        // creation.
        if (!hidden) {
            requireActivity().setTitle(R.string.user_content)
            AnalyticsTracker.Tracker().setScreenName("User Content")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Null if onViewCreated never ran, for example when no view was created, so there is
        // nothing to unregister.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).apply {
                unregisterReceiver(_localBroadcastReceiver!!)
            }
        }
    }

    /**
     * Adapter position 0 is always the account header. Positions 1 to n are the sections, at index
     * position - 1.
     */
    private class UserContentAdapter(context: Context) : Adapter<ViewHolder>() {
        interface OnClickListener {
            fun onAccountActionClick(action: AccountAction)
            fun onContentSectionClick(position: Int)
        }

        enum class AccountAction {
            SIGN_IN,
            SIGN_OUT,
            VIEW,
            CREATE
        }

        private val _context = context
        private val _contentSections = mutableListOf<ContentSection>()
        private var _listener: OnClickListener? = null

        /**
         * Replaces the contents without notifying. In onViewCreated this runs before the adapter
         * is attached to the RecyclerView.
         */
        fun setContentSections(sections: List<ContentSection>) {
            _contentSections.clear()
            _contentSections.addAll(sections)
        }

        fun setOnClickListener(listener: OnClickListener) {
            _listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // getItemViewType returns the position, so only position 0 gets the header layout.
            // Every other position, such as 1 to 6 with six sections, inflates list_item.
            return if (viewType == 0) {
                val view = inflater.inflate(R.layout.user_content_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_item, parent, false)
                ContentSectionViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            // The extra 1 is the header. Six sections give seven rows.
            return _contentSections.size + 1
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                bindAccountViewHolder(holder)
            } else if (holder is ContentSectionViewHolder) {
                // Converts adapter position to section index. Adapter position 3 binds
                // _contentSections[2].
                bindContentSectionViewHolder(holder, position - 1)
            }
        }

        /**
         * The labels come from the login state at bind time. The click lambdas check isLoggedIn
         * again when tapped, so the action sent matches the current state even if the header has
         * not rebound yet.
         */
        private fun bindAccountViewHolder(holder: HeaderViewHolder) {
            val manager = LoginManager.manager()

            if (manager.isLoggedIn) {
                holder.emailTextView.text = manager.userSession.emailAddress
                holder.primaryActionButton.text = _context.resources.getString(R.string.account_title)
                holder.secondaryActionButton.text = _context.resources.getString(R.string.action_sign_out)
            } else {
                // Cleared because a holder bound while logged in may still show the old address.
                holder.emailTextView.text = null
                holder.primaryActionButton.text = _context.resources.getString(R.string.action_sign_in)
                holder.secondaryActionButton.text = _context.resources.getString(R.string.create)
            }

            holder.primaryActionButton.setOnClickListener {
                _listener?.onAccountActionClick(if (manager.isLoggedIn) AccountAction.VIEW else AccountAction.SIGN_IN)
            }

            holder.secondaryActionButton.setOnClickListener {
                _listener?.onAccountActionClick(if (manager.isLoggedIn) AccountAction.SIGN_OUT else AccountAction.CREATE)
            }
        }

        private fun bindContentSectionViewHolder(holder: ContentSectionViewHolder, position: Int) {
            holder.imageView.setImageDrawable(_contentSections[position].drawable)
            holder.textView.text = _contentSections[position].title
            // The lambda captures the section index passed in, not the holder's adapter position.
            // It stays right because rows are never inserted or moved.
            holder.itemView.setOnClickListener {
                _listener?.onContentSectionClick(position)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Each position is its own view type, so the RecyclerView never reuses a holder from
            // one position at another. The header is told apart by type 0.
            return position
        }
    }

    /**
     * Looks up its views once, at creation. The layout must contain all three ids, or findViewById
     * returns null and the non-null properties fail.
     */
    private class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        val emailTextView: TextView = itemView.findViewById(R.id.user_content_email_text_view)
        val primaryActionButton: Button = itemView.findViewById(R.id.user_content_primary_action_button)
        val secondaryActionButton: Button = itemView.findViewById(R.id.user_content_secondary_action_button)
    }

    private class ContentSectionViewHolder(itemView: View) : ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.list_item_image_view)
        val textView: TextView = itemView.findViewById(R.id.list_item_text_view)
    }

    private fun performAccountAction(action: UserContentAdapter.AccountAction) {
        when (action) {
            UserContentAdapter.AccountAction.SIGN_IN -> startActivity(LoginActivity::class)
            // Signing out stays on this screen. The header only changes if a logout broadcast
            // reaches the receiver.
            UserContentAdapter.AccountAction.SIGN_OUT -> LoginManager.manager().logout(null)
            UserContentAdapter.AccountAction.VIEW -> startActivity(FSAccountDetailsActivity::class)
            UserContentAdapter.AccountAction.CREATE -> startActivity(FSAccountCreatorActivity::class)
        }
    }

    private fun performContentAction(position: Int) {
        // The position is an index into _contentList, as sent from bindContentSectionViewHolder.
        startActivity(_contentList[position].activity)
    }

    private fun startActivity(activity: KClass<out Activity>) {
        // Turns the Kotlin class into a Java class for the Intent, then calls
        // Fragment.startActivity(Intent).
        startActivity(Intent(requireContext(), activity.java))
    }
}
