package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.visible

/** What tapping each period tab does. */
class SimpleOnPeriodSelectedListener(
    val onDay: () -> Unit,
    val onWeek: () -> Unit,
    val onMonth: () -> Unit,
    val onBill: () -> Unit
)

/** The Day, Week, Month and Bill tabs; the tapped one is shown selected. */
class TabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val tabs: List<TextView>
    private val tabBill: TextView

    val isShowingBill: Boolean
        get() = tabBill.visibility == VISIBLE

    init {
        inflate(context, R.layout.layout_tab_layout, this)
        tabBill = findViewById(R.id.tabBill)
        tabs = listOf<TextView>(findViewById(R.id.tabDay), findViewById(R.id.tabWeek), findViewById(R.id.tabMonth), tabBill)
        tabs[0].isSelected = true
    }

    fun setOnPeriodSelectedListener(listener: SimpleOnPeriodSelectedListener) {
        val actions = listOf(listener.onDay, listener.onWeek, listener.onMonth, listener.onBill)
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                tabs.forEach { it.isSelected = it == tab }
                actions[index]()
            }
        }
    }

    fun showBillTab() = tabBill.visible()

    fun hideBillTab() = tabBill.gone()

    /** The tabs stop answering taps. */
    fun lockTabLayout() = tabs.forEach { it.isEnabled = false }

    /** The background turns from clear to white as [ratio] goes from 0 to 1. */
    fun updateBackgroundColor(ratio: Float) = setBackgroundColor(Color.argb((ratio.coerceIn(0f, 1f) * 255).toInt(), 255, 255, 255))
}
