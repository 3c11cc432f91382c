/*
 * Spaces out items in a single-row or single-column RecyclerView. endSpacing, when given, replaces
 * the gap at both ends.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(
    private val orientation: Int,
    private val spacing: Int,
    private val endSpacing: Int? = null
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter!!.itemCount

        if (orientation == RecyclerView.HORIZONTAL) {
            // Each item gets a leading gap of spacing, except the first, which gets endSpacing if
            // it is set.
            outRect.left = if (pos == 0 && endSpacing != null) endSpacing else spacing
            // Only the last item gets a trailing gap. A lone item gets both the leading and the
            // trailing end gaps.
            outRect.right = if (pos == itemCount - 1) endSpacing ?: spacing else 0
        } else {
            outRect.top = if (pos == 0 && endSpacing != null) endSpacing else spacing
            outRect.bottom = if (pos == itemCount - 1) endSpacing ?: spacing else 0
        }
    }
}
