/*
 * A card header that inflates its own layout, finds the period label and four icons once, and lets
 * the caller drive them. setOnPeriodSelectedListener sends each icon's taps to the matching
 * lambda, and dateChanged writes the label and the filter icon's selected state. The other methods
 * set the forward icon's enabled state and alpha, or animate the filter icon.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import org.joda.time.DateTime

/** What each of the period header's buttons does. */
class SimpleOnNavigationButtonsClicked(
    val onBack: () -> Unit,
    val onForward: () -> Unit,
    val onWeather: () -> Unit,
    val onFilter: () -> Unit
)

/**
 * The bottom sheet's header: the shown period with back and forward buttons, and the weather and
 * filter buttons.
 */
class PeriodController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    private val textPeriod: TextView
    private val iconBack: ImageView
    private val iconForward: ImageView
    private val iconWeather: ImageView
    private val iconFilter: ImageView

    /**
     * The layout must be inflated into this card before the lookups, because findViewById searches
     * only views already attached under it.
     */
    init {
        inflate(context, R.layout.layout_period_controller, this)
        textPeriod = findViewById(R.id.textPeriod)
        iconBack = findViewById(R.id.iconBack)
        iconForward = findViewById(R.id.iconForward)
        iconWeather = findViewById(R.id.iconWeather)
        iconFilter = findViewById(R.id.iconFilter)
    }

    fun setOnPeriodSelectedListener(listener: SimpleOnNavigationButtonsClicked) {
        iconBack.setOnClickListener { listener.onBack() }
        iconForward.setOnClickListener { listener.onForward() }
        iconWeather.setOnClickListener { listener.onWeather() }
        iconFilter.setOnClickListener { listener.onFilter() }
    }

    /** The filter button is offered only where things can be filtered. */
    fun showFilterTab(show: Boolean) = if (show) iconFilter.visible() else iconFilter.gone()

    /** Shows the period starting at [startDate]; a bill period runs to [endTime]. */
    fun dateChanged(startDate: DateTime, interval: Interval, isAllFilterActive: Boolean, endTime: DateTime?) {
        // Week adds six days, so the range is inclusive: a start of Mar 3 gives "Mar 3 - Mar 9".
        // Any other interval uses endTime, and a null endTime gives "Mar 3 - Mar 3".
        textPeriod.text = when (interval) {
            IntervalConstants.day -> startDate.toString("EEEE, MMM d")
            IntervalConstants.week -> "${startDate.toString("MMM d")} - ${startDate.plusDays(6).toString("MMM d")}"
            IntervalConstants.month -> startDate.toString("MMMM yyyy")
            else -> "${startDate.toString("MMM d")} - ${(endTime ?: startDate).toString("MMM d")}"
        }
        // The selected state is set apart from the rotation and alpha that the animate methods
        // change.
        iconFilter.isSelected = isAllFilterActive
    }

    fun enableForwardNav() {
        iconForward.isEnabled = true
        iconForward.alpha = 1f
    }

    /**
     * Disabling stops taps on the icon, and 0.3 alpha dims it. enableForwardNav sets both back to
     * enabled and 1.
     */
    fun disableForwardNav() {
        iconForward.isEnabled = false
        iconForward.alpha = 0.3f
    }

    /**
     * Both animate methods move to fixed values (180° at alpha 1, or 0° at alpha 0.6), so calling
     * one twice changes nothing.
     */
    fun animateFilterEnabled() {
        iconFilter.animate().rotation(180f).alpha(1f)
    }

    fun animateFilterDisabled() {
        iconFilter.animate().rotation(0f).alpha(0.6f)
    }

    fun getFilterIcon(): View = iconFilter
}
