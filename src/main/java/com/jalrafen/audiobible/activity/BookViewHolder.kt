/*
 * Holds one book card's views: a full title, a short title, a description and a download progress
 * bar, each looked up once when the holder is created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Because these fields are non-null Kotlin types, construction throws if the layout lacks any
     * of these ids.
     */
    val titleTextView: TextView = view.findViewById(R.id.bible_content_card_title_text_view)
    val shortTitleTextView: TextView = view.findViewById(R.id.bible_content_card_title_short_text_view)
    val descriptionTextView: TextView = view.findViewById(R.id.bible_content_card_description_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_card_download_progress)

}
