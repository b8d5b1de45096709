/*
 * Builds a fixed list of page captions once, at construction, and shows each to the ViewPager as a
 * centred TextView. The view is added to the pager when the page is instantiated and removed when
 * it is destroyed. The flags are read only here, so a changed bridge state needs a new adapter.
 */
package com.dordavio.blueprint.rewrite.widgets.upsell

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

/**
 * The up-sell pages: what an Energy Bridge adds, for electricity; gas has a single page. The last
 * electricity page depends on whether the site has a bridge or has requested one.
 */
class UpSellViewPagerAdapter(
    private val fuelType: FuelType,
    private val ebExists: Boolean,
    private val hasEbRequest: Boolean
) : PagerAdapter() {

    /**
     * Anything but gas gets the three electricity pages, so getCount is 1 for gas and 3 otherwise.
     */
    private val pages: List<String> = if (fuelType == FuelType.GAS) {
        listOf("See your gas usage every day")
    } else {
        listOf(
            "See your home's usage in real time",
            "Find what is always on",
            when {
                // The bridge check runs first, so a site that has both a bridge and a pending
                // request still gets the setup caption.
                ebExists -> "Set up your Energy Bridge"
                hasEbRequest -> "Your Energy Bridge is on its way"
                else -> "Request an Energy Bridge"
            }
        )
    }

    override fun getCount(): Int = pages.size

    /**
     * instantiateItem returns the view itself as the page key, so an identity comparison is the
     * whole match.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        TextView(container.context).apply {
            text = pages[position]
            gravity = Gravity.CENTER
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The key is the TextView added in instantiateItem, hence the cast to View.
        container.removeView(obj as View)
    }
}
