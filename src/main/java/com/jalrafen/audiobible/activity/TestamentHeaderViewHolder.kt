/*
 * Holds the views of one testament header row in a RecyclerView: a title, a download progress bar,
 * and download and remove buttons. Each view is looked up once when the holder is built, so
 * binding code can reuse it.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

internal class TestamentHeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = itemView.findViewById(R.id.bible_content_header_title_text_view)
    val downloadProgressBar: ProgressBar = itemView.findViewById(R.id.bible_content_header_progress_bar)
    val downloadButton: Button = itemView.findViewById(R.id.bible_content_header_download_button)
    val removeButton: Button = itemView.findViewById(R.id.bible_content_header_remove_button)
}
