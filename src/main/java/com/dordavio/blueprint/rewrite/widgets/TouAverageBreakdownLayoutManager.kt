/*
 * Stacks the breakdown list's rows vertically like a plain LinearLayoutManager, and differs from
 * it only in refusing vertical scroll.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Lays the peak breakdown rows out one under another; the list sits inside the scrolling bottom
 * sheet, so it does not scroll itself.
 */
class TouAverageBreakdownLayoutManager(context: Context, @Suppress("UNUSED_PARAMETER") parentContext: Context) :
    LinearLayoutManager(context) {

    /**
     * Returning false keeps the RecyclerView from consuming vertical drags, so they reach the
     * enclosing sheet instead.
     */
    override fun canScrollVertically(): Boolean = false
}
