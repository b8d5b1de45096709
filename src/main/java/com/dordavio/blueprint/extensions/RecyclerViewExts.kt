/*
 * Reports how far a list has scrolled vertically, as a percentage.
 */
package com.dordavio.blueprint.extensions

import androidx.recyclerview.widget.RecyclerView

/** How far the list has scrolled down, from 0 at the top to 100 at the bottom (0 if it cannot scroll). */
fun RecyclerView.getScrollPercentage(): Float {
    val range = computeVerticalScrollRange() - computeVerticalScrollExtent()
    // With a range of 1000, an extent of 400 and an offset of 300: 100 × 300 / 600 = 50.
    return if (range <= 0) 0f else 100f * computeVerticalScrollOffset() / range
}
