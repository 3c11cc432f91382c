/*
 * Adds gaps between grid cells in a RecyclerView. Items in the first and last lines along the
 * scroll axis get endSpacing as their outer margin.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridItemSpacingDecoration(
    private val orientation: Int,
    private val spanCount: Int,
    private val spacing: Int,
    private val endSpacing: Int? = null
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        // This throws if the RecyclerView has no adapter attached.
        val itemCount = parent.adapter!!.itemCount

        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.right = spacing
            // The last line starts at (itemCount-1)/spanCount*spanCount. For 7 items and 3 spans
            // that gives 6/3*3 = 6, so only position 6 counts as the last line.
            if (pos >= 0 && pos < spanCount) {
                // left margin for the first column
                outRect.left = endSpacing ?: 0
            } else if (pos >= (itemCount - 1) / spanCount * spanCount && pos < itemCount) {
                // right margin for the last column
                outRect.right = endSpacing ?: 0
            }
            // An item whose pos+1 is a multiple of spanCount ends its line and gets no gap below.
            // With 3 spans, those are positions 2, 5 and 8.
            outRect.bottom = if ((pos + 1) % spanCount != 0) spacing else 0
        } else {
            outRect.bottom = spacing
            if (pos >= 0 && pos < spanCount) {
                // top margin for the first row
                outRect.top = endSpacing ?: 0
            } else if (pos >= (itemCount - 1) / spanCount * spanCount && pos < itemCount) {
                // bottom margin for the last row
                outRect.bottom = endSpacing ?: 0
            }
            // This is the same end-of-line rule as the horizontal case, applied across the width
            // instead.
            outRect.right = if ((pos + 1) % spanCount != 0) spacing else 0
        }
    }
}
