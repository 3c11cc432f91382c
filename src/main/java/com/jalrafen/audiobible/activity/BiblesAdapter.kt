/*
 * Flattens the selected Bible, the installed Bibles and the remote-only items into one
 * RecyclerView list, separated by string section titles. The row list holds Strings for headers,
 * Bible objects for local cards and BibleAppContentItem objects for remote cards, and the view
 * type depends only on whether an entry is a String. Both card kinds share the card_bible layout
 * and BibleViewHolder; they differ in which indicator is visible and which listener method a tap
 * calls. Update badges are looked up in the updated list when a row is bound, not when the list is
 * built.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem
import com.jalrafen.audiobible.util.LanguageUtils

import java.util.Locale

/**
 * The rows come from installed and available only once, in init, but updated is read on every
 * bind.
 */
internal class BiblesAdapter constructor(context: Context, selected: Bible, installed: List<Bible>, available: List<BibleAppContentItem>, updated: List<BibleAppContentItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnClickListener {
        fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?)
        fun onRemoteBibleClick(bible: BibleAppContentItem)
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_BIBLE = 1
    }

    /**
     * Taps are ignored until setOnClickListener is called, because the listener is called with ?.
     */
    private var _listener: OnClickListener? = null
    private val _context: Context = context
    private val _selected: Bible = selected
    private val _installed: List<Bible> = installed
    private val _available: List<BibleAppContentItem> = available
    private val _updated: List<BibleAppContentItem> = updated
    private val _list = mutableListOf<Any>()

    init {
        buildList()
    }

    fun setOnClickListener(listener: OnClickListener) {
        _listener = listener
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    /**
     * Any entry that is not a String, whether a local Bible or a remote item, is reported as
     * TYPE_BIBLE.
     */
    override fun getItemViewType(position: Int): Int {
        return if (_list[position] is String) TYPE_HEADER
        else TYPE_BIBLE
    }

    fun isItemHeader(position: Int): Boolean {
        return getItemViewType(position) == TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var holder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.list_section_header, parent, false)
            holder = HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.card_bible, parent, false)
            holder = BibleViewHolder(view)
        }

        return holder
    }

    /**
     * Picks the binder from both the item type and the holder type; an item and holder that do not
     * match leave the holder unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = _list[position]
        if (item is String && holder is HeaderViewHolder) {
            bindHeaderViewHolder(holder, item)
        }
        else if (item is Bible && holder is BibleViewHolder) {
            bindBibleHolder(holder, item)
        }
        else if (item is BibleAppContentItem && holder is BibleViewHolder) {
            bindBibleHolder(holder, item)
        }
    }

    private fun bindHeaderViewHolder(holder: HeaderViewHolder, title: String) {
        holder.titleTextView.text = title
    }

    /**
     * A local card shows the "updated" badge only when the updated list has an entry with this
     * Bible's identifier; the remote indicator is always hidden.
     */
    private fun bindBibleHolder(holder: BibleViewHolder, bible: Bible) {

        val updateInfo = getUpdateInfo(bible)
        holder.translationTextView.text = bible.translationDisplayAbbreviation
        holder.tileTextView.text = bible.name
        holder.updatedTextView.visibility = if (updateInfo != null) View.VISIBLE else View.GONE
        holder.remoteIndicator.visibility = View.GONE
        // Shows the language's name in that same language, for example "fr" becomes "français"
        // before capitalization; if anything throws, the raw language string is shown instead.
        try {
            val locale = Locale.forLanguageTag(bible.language)
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        }
        catch (e: Exception) {
            holder.languageTextView.text = bible.language
        }
        // The update entry captured at bind time is what gets sent to the listener on a tap.
        holder.itemView.setOnClickListener { v -> _listener?.onBibleClick(bible, updateInfo) }
    }

    /**
     * A remote card never shows the update badge and always shows the remote indicator.
     */
    private fun bindBibleHolder(holder: BibleViewHolder, bible: BibleAppContentItem) {
        holder.translationTextView.text = bible.translation
        holder.tileTextView.text = bible.name
        holder.updatedTextView.visibility = View.GONE
        holder.remoteIndicator.visibility = View.VISIBLE
        try {
            val locale = Locale.forLanguageTag(bible.language)
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        }
        catch (e: Exception) {
            holder.languageTextView.text = bible.language
        }
        holder.itemView.setOnClickListener { v -> _listener?.onRemoteBibleClick(bible) }
    }

    /**
     * Rows are ordered as the "selected" header, then the selected Bible, then one "available"
     * header followed by the installed Bibles and then the remote ones. The second section is
     * skipped when both lists are empty, which leaves exactly two rows. Updates never get their
     * own rows.
     */
    private fun buildList() {

        _list.clear()

        // Add selected.
        _list.add(_context.getString(R.string.selected))
        _list.add(_selected)

        // Add available / installed.
        if (_available.isNotEmpty()  || _installed.isNotEmpty()) {
            _list.add(_context.getString(R.string.bibles_picker_available_tab))
            _list.addAll(_installed)
            _list.addAll(_available)
        }
    }

    /**
     * Returns the first update whose id equals the identifier, or null when there is none.
     */
    private fun getUpdateInfo(bible: Bible): BibleAppContentItem? {
        return _updated.find { it.id == bible.identifier }
    }
}
