/*
 * Holds a section header row's title TextView, found once when the holder is created so that binds
 * can set the text directly.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class HeaderViewHolder(view:View):RecyclerView.ViewHolder(view) {
  public val titleTextView =
      view.findViewById(R.id.list_section_header_text_view) as TextView
}
