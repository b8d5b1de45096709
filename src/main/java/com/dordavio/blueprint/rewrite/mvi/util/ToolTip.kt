/*
 * Lists every tooltip the usage screen can show with its text; CustomToolTip reads message from
 * the chosen entry.
 */
package com.dordavio.blueprint.rewrite.mvi.util

/** The usage screen's tooltips and what each says. */
enum class ToolTip(val message: CharSequence) {
    TOOL_TIP_TOGGLE("Tap here to switch between usage and cost."),
    TOOL_TIP_BOTTOMSHEET("Tap or pull up to see what makes up your usage."),
    TOOL_TIP_DIAL("Tap or turn the dial to follow your usage minute by minute."),
    TOOL_TIP_WEATHER("Tap here to show the weather beside your usage."),
    /**
     * Each period other than bill has a _NO_BILL twin whose text leaves out the bill option.
     */
    TOOL_TIP_PERIOD_DAY("Tap a bar to see that day. Week, month and bill are above."),
    TOOL_TIP_PERIOD_DAY_NO_BILL("Tap a bar to see that day. Week and month are above."),
    TOOL_TIP_PERIOD_WEEK("Tap a bar to see that week. Day, month and bill are above."),
    TOOL_TIP_PERIOD_WEEK_NO_BILL("Tap a bar to see that week. Day and month are above."),
    TOOL_TIP_PERIOD_MONTH("Tap a bar to see that month. Day, week and bill are above."),
    TOOL_TIP_PERIOD_MONTH_NO_BILL("Tap a bar to see that month. Day and week are above."),
    TOOL_TIP_PERIOD_BILL("Tap a bar to see that billing cycle.")
}
