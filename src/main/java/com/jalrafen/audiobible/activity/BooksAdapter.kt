/*
 * Turns a list of testaments into one flat RecyclerView list, where each testament header row is
 * followed by its book rows. Each row is bound from the state of the chapter audio files and the
 * download service. Nothing is cached: every bind checks FileUtils.exists and the service's queued
 * and downloading state for each chapter, so the owner refreshes progress by calling
 * notifyDataSetChanged. Header and book rows report taps through a single optional
 * OnClickListener, which the owner sets after construction.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.util.FileUtils

import kotlin.math.roundToInt

internal class BooksAdapter(private val _context: Context,
                           private val _downloadService: DownloadService,
                           testaments: List<Testament>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds only Testament and Book objects; getItemViewType treats any entry that is not a
     * Testament as a book row.
     */
    private val _list: List<Any>
    /**
     * Stays null until setOnClickListener is called, and taps before then are ignored.
     */
    private var _listener: OnClickListener? = null

    interface OnClickListener {
        fun onDownloadTestamentClick(testament: Testament)
        fun onDeleteTestamentClick(testament: Testament)
        fun onBookClick(book: Book)
    }

    companion object {
        const val TYPE_TESTAMENT = 0
        const val TYPE_BOOK = 1
    }

    init {
        // Flat list: each testament header followed by its books
        val list: MutableList<Any> = mutableListOf()
        // For example, two testaments with 39 and 27 books give 68 rows: a header at 0, books at
        // 1–39, a header at 40 and books at 41–67.
        testaments.forEach {
            list.add(it)
            list.addAll(it.books)
        }
        _list = list
    }

    fun setOnClickListener(listener: OnClickListener) {
        _listener = listener
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (_list[position]) {
            is Testament -> TYPE_TESTAMENT
            else -> TYPE_BOOK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return when (viewType) {
            TYPE_TESTAMENT -> {
                val view = inflater.inflate(R.layout.bible_content_header, parent, false)
                TestamentHeaderViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.card_bible_content, parent, false)
                BookViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _list[position]
        // Binding happens only when the holder class matches the item; onCreateViewHolder pairs
        // them through the view type.
        when (item) {
            is Testament -> {
                if (holder is TestamentHeaderViewHolder) {
                    bindTestamentViewHolder(holder, item)
                }
            }
            is Book -> {
                if (holder is BookViewHolder) {
                    bindBookViewHolder(holder, item)
                }
            }
        }
    }

    private fun bindTestamentViewHolder(holder: TestamentHeaderViewHolder, testament: Testament) {
        holder.titleTextView.text = testament.name

        if (testament.hasAudio()) {
            val downloadCount = downloadCountForTestament(testament)
            val neededCount = downloadNeededForTestament(testament)
            // For example, books at 100% and 25% give 0.625, shown as 63. Any value at or above
            // 0.995 rounds to 100 and hides the bar.
            val percent = (progressForTestament(testament) * 100).roundToInt()

            if (percent == 100) {
                holder.downloadProgressBar.visibility = View.GONE
            } else {
                holder.downloadProgressBar.visibility = View.VISIBLE
                holder.downloadProgressBar.progress = percent
            }

            // The download button shows while any chapter is missing and neither queued nor
            // downloading. The remove button shows once at least one chapter file exists, so both
            // buttons can be visible together.
            holder.downloadButton.visibility = if (neededCount > 0) View.VISIBLE else View.GONE
            holder.removeButton.visibility = if (downloadCount > 0) View.VISIBLE else View.GONE

            holder.downloadButton.setOnClickListener {
                _listener?.onDownloadTestamentClick(testament)
            }
            holder.removeButton.setOnClickListener {
                _listener?.onDeleteTestamentClick(testament)
            }
        } else {
            holder.downloadProgressBar.visibility = View.GONE
            holder.downloadButton.visibility = View.GONE
            holder.removeButton.visibility = View.GONE
        }
    }

    private fun bindBookViewHolder(holder: BookViewHolder, book: Book) {
        holder.shortTitleTextView.text = book.shortName
        holder.shortTitleTextView.setBackgroundColor(book.color)
        holder.titleTextView.text = book.name
        // The bar is visible by default and hidden below unless some chapter of this book is
        // queued or downloading. Holders are recycled, so every branch has to set visibility.
        holder.downloadProgressBar.visibility = View.VISIBLE

        if (book.testament.hasAudio()) {
            val percent = (progressForBook(book) * 100).roundToInt()
            val queuedCount = queuedDownloadCountForBook(book)
            if (queuedCount > 0) {
                // While downloads are pending, the bar shows the share of chapter files already on
                // disk, not the progress of the current file.
                holder.descriptionTextView.text = _context.getString(R.string.downloading)
                holder.downloadProgressBar.progress = percent
            } else {
                holder.downloadProgressBar.visibility = View.GONE
                holder.descriptionTextView.text = _context.getString(R.string.audio_downloaded_percentage_format, percent)
            }
        } else {
            holder.downloadProgressBar.visibility = View.GONE
            holder.descriptionTextView.text = _context.getString(R.string.audio_not_available)
        }

        holder.itemView.setOnClickListener {
            _listener?.onBookClick(book)
        }
    }

    private fun progressForTestament(testament: Testament): Double {
        if (testament.hasAudio()) {
            // Every book has the same weight whatever its chapter count, so a testament's figure
            // is the mean of its books' fractions. A testament without books sums nothing and
            // returns 0.0, even though the division gives infinity.
            val value = (1.0 / testament.books.size)

            return testament.books.sumOf { book ->
                value * progressForBook(book)
            }
        }
        return 0.0
    }

    /**
     * Counts the chapter files on disk across the testament; a count above zero is what shows the
     * remove button.
     */
    private fun downloadCountForTestament(testament: Testament): Int {
        if (testament.hasAudio()) {
            return testament.books.sumOf { book ->
                book.chapters.sumOf { chapter ->
                    if (FileUtils.exists(chapter.audioFile)) {
                        return@sumOf 1
                    }
                    return@sumOf 0 as Int
                }
            }
        }
        return 0
    }

    /**
     * Counts chapters that are missing and that the service neither downloads nor queues, so the
     * download button hides once every missing chapter is queued.
     */
    private fun downloadNeededForTestament(testament: Testament): Int {
        if (testament.hasAudio()) {
            return testament.books.sumOf { book ->
                book.chapters.sumOf { chapter ->
                    if (!FileUtils.exists(chapter.audioFile)) {
                        if (!_downloadService.isDownloading(chapter.audioFile) && !_downloadService.isQueued(chapter.audioFile)) {
                            return@sumOf 1
                        }
                    }
                    return@sumOf 0 as Int
                }
            }
        }
        return 0
    }

    private fun progressForBook(book: Book): Double {
        // Each present file adds 1/n; for example, 3 of 4 files gives 0.75. With no chapters the
        // sum is empty and the result is 0.0.
        val value = (1.0 / book.chapters.size)
        return book.chapters.sumOf { chapter ->
            if (FileUtils.exists(chapter.audioFile)) {
                return@sumOf value
            }
            return@sumOf 0.0
        }
    }

    /**
     * Counts chapters that are either queued or in progress; any positive count switches the book
     * row to its downloading text and bar.
     */
    private fun queuedDownloadCountForBook(book: Book): Int {
        return book.chapters.sumOf { chapter ->
            if (_downloadService.isQueued(chapter.audioFile) || _downloadService.isDownloading(chapter.audioFile)) {
                return@sumOf 1
            }
            return@sumOf 0 as Int
        }
    }
}
