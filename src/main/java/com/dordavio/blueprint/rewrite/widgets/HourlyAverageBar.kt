/*
 * Holds one bar's usage, cost, rate group, colour, scale and rectangle, plus its start time and
 * description.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.graphics.RectF

data class HourlyAverageBar(
    val totalUnit: Double?,
    val startTime: String,
    val scaleFactor: Float,
    val barRectF: RectF,
    val unitCost: Double?,
    val rateGroupId: Int,
    val barColor: Int,
    val cost: Double?,
    val description: String
)
