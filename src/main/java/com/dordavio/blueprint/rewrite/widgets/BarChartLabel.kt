/*
 * One entry of the bar chart key: a colour int and its text.
 */
package com.dordavio.blueprint.rewrite.widgets

import androidx.annotation.ColorInt

data class BarChartLabel(@ColorInt val color: Int, val label: String)
