/*
 * Holds one book section header's views: a title, a download progress bar, and download and remove
 * buttons, each looked up once when the holder is created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class BookHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Because these fields are non-null Kotlin types, construction throws if the inflated layout
     * lacks any of these ids.
     */
    val titleTextView: TextView = view.findViewById(R.id.bible_content_header_title_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_header_progress_bar)
    val downloadButton: Button = view.findViewById(R.id.bible_content_header_download_button)
    val removeButton: Button = view.findViewById(R.id.bible_content_header_remove_button)

}
