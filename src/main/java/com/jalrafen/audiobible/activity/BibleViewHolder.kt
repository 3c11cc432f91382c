/*
 * Holds references to the title, translation, language, updated and remote-indicator views of one
 * Bible card, found once when the holder is created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

internal class BibleViewHolder constructor(view:View): RecyclerView.ViewHolder(view) {

    val translationTextView:TextView = view.findViewById(R.id.bible_card_translation_text_view)
    val tileTextView: TextView = view.findViewById(R.id.bible_card_title_text_view)
    val languageTextView:TextView = view.findViewById(R.id.bible_card_language_text_view)
    val updatedTextView:TextView = view.findViewById(R.id.bible_card_updated_text_view)
    /**
     * A plain View rather than a TextView, because the card only shows or hides it.
     */
    val remoteIndicator:View = view.findViewById(R.id.bible_card_remote_indicator)

}
