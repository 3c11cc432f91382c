/*
 * Feeds a RecyclerView with one header row for a book, followed by one row per chapter showing
 * that chapter's audio status. Row state is computed on every bind from the files on disk and from
 * the DownloadService's downloading and queued checks, so a notifyDataSetChanged from the owner
 * brings all rows up to date. The header's download and remove buttons only forward clicks to the
 * OnClickListener set by the owner; the adapter itself neither downloads nor deletes anything.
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
import com.jalrafen.audiobible.data.bible.Chapter
import com.jalrafen.audiobible.util.FileUtils

import kotlin.math.roundToInt

internal class ChaptersAdapter(private val _context:Context, private val _downloadService:DownloadService, book:Book):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Index 0 holds the book and the following indices hold its chapters in order.
   */
  private val _list:MutableList<Any>
  private var _listener:OnClickListener? = null

  init {
    _list = ArrayList()
    _list.add(book)
    _list.addAll(book.chapters)
  }

  public fun setOnClickListener(listener:OnClickListener) {
    _listener = listener
  }

  override public fun getItemCount():Int {
    return _list.size
  }

  override public fun getItemViewType(position:Int):Int {
    // The element's type, not its position, decides the row type, so the book at index 0 gets
    // TYPE_BOOK.
    return if (_list[position] !is Book) TYPE_CHAPTER else TYPE_BOOK
  }

  override public fun onCreateViewHolder(parent:ViewGroup, viewType:Int):RecyclerView.ViewHolder {
    val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val holder:RecyclerView.ViewHolder
    if (viewType == TYPE_BOOK) {
      val view = inflater.inflate(R.layout.bible_content_header, parent, false)
      holder = BookHeaderViewHolder(view)
    } else {
      val view = inflater.inflate(R.layout.card_bible_content, parent, false)
      holder = ChapterViewHolder(view)
    }

    return holder
  }

  override public fun onBindViewHolder(holder:RecyclerView.ViewHolder, position:Int) {
    val `object` = _list[position]
    // Both the item type and the holder type are checked, and a mismatched pair is left unbound.
    if (`object` is Book) {
      if (holder is BookHeaderViewHolder) {
        onBindBookViewHolder(holder, `object`)
      }
    } else if (`object` is Chapter) {
      if (holder is ChapterViewHolder) {
        onBindChapterViewHolder(holder, `object`, position)
      }
    }
  }

  private fun onBindBookViewHolder(holder:BookHeaderViewHolder, book:Book) {
    holder.titleTextView.text = book.name

    val hasAudio = book.testament.hasAudio()
    if (hasAudio) {
      val audioCount = downloadCountForBook(book)
      val needCount = downloadNeededForBook(book)
      // For example, 3 of 7 chapters on disk gives 3/7 ≈ 0.4286, so 43 percent and a visible bar;
      // all 7 gives 100, and the bar is hidden.
      val percent = (progressForBook(book) * 100).roundToInt()
      if (percent < 100) {
        holder.downloadProgressBar.visibility = View.VISIBLE
        holder.downloadProgressBar.progress = percent
      } else {
        holder.downloadProgressBar.visibility = View.GONE
      }

      // Download stays visible while any chapter is neither on disk, downloading nor queued, and
      // remove shows once any chapter file exists, so both can show at once.
      holder.downloadButton.visibility = if (needCount > 0) View.VISIBLE else View.GONE
      holder.removeButton.visibility = if (audioCount > 0) View.VISIBLE else View.GONE

      // Listeners are set again on every bind, replacing the ones from earlier binds of this
      // holder.
      holder.downloadButton.setOnClickListener {
        if (_listener != null) {
          _listener!!.onDownloadClick()
        }
      }

      holder.removeButton.setOnClickListener {
        if (_listener != null) {
          _listener!!.onDeleteClick()
        }
      }
    } else {
      holder.downloadButton.visibility = View.GONE
      holder.removeButton.visibility = View.GONE
      holder.downloadProgressBar.visibility = View.GONE
    }
  }

  private fun onBindChapterViewHolder(holder:ChapterViewHolder, chapter:Chapter, position:Int) {
    // The position doubles as the chapter number: position 1 is the first chapter because the book
    // header takes position 0.
    holder.titleTextView.text = _context.getString(R.string.chapter_number_format_string, position.toString())
    holder.shortTitleTextView.text = chapter.book.shortName + "\n" + position
    holder.shortTitleTextView.setBackgroundColor(chapter.book.color)
    holder.downloadProgressBar.visibility = View.GONE

    // The checks run in this order, so a file already on disk reads as downloaded even if the
    // service still lists it.
    var description:String?
    if (!chapter.book.testament.hasAudio())
      description = _context.getString(R.string.audio_not_available)
    else if (FileUtils.exists(chapter.audioFile))
      description = _context.getString(R.string.audio_downloaded)
    else if (isChapterDownloading(chapter))
      description = _context.getString(R.string.audio_downloading)
    else
      description = _context.getString(R.string.audio_not_downloaded)

    holder.descriptionTextView.text = description
  }

  private fun progressForBook(book:Book):Double {
    var progress = 0.0
    val chapters = book.chapters
    // With no chapters the loop never runs and 0.0 is returned.
    val chapterUnit = 1.0 / chapters.size
    for (chapter in book.chapters) {
      if (FileUtils.exists(chapter.audioFile)) {
        progress += chapterUnit
      }
    }
    return progress
  }

  private fun downloadNeededForBook(book:Book):Int {
    var count = 0
    if (book.testament.hasAudio()) {
      for (chapter in book.chapters) {
        // Counts only chapters the service is not already handling, which is the count the
        // download button's visibility depends on.
        if (!FileUtils.exists(chapter.audioFile) && !_downloadService.isDownloading(chapter.audioFile) && !_downloadService.isQueued(chapter.audioFile)) {
          ++count
        }
      }
    }
    return count
  }

  private fun downloadCountForBook(book:Book):Int {
    var count = 0
    if (book.testament.hasAudio()) {
      for (chapter in book.chapters) {
        if (FileUtils.exists(chapter.audioFile)) {
          ++count
        }
      }
    }
    return count
  }

  private fun isChapterDownloading(chapter:Chapter):Boolean {
    // Queued chapters also count as downloading here.
    return _downloadService.isDownloading(chapter.audioFile) || _downloadService.isQueued(chapter.audioFile)
  }

  interface OnClickListener {
    fun onDownloadClick()

    fun onDeleteClick()
  }

  companion object {
    const val TYPE_BOOK = 0
    const val TYPE_CHAPTER = 1
  }
}
