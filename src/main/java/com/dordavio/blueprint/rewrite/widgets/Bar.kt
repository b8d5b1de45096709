/*
 * Describes one chart bar: its rectangle, its flag and axis labels, optional usage and cost with
 * estimates, and defaults for color, description and rate group.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.graphics.RectF

/**
 * scaleFactor is the only var, so it can change after construction while every other field stays
 * fixed.
 */
data class Bar(var scaleFactor: Double,
               val value: Double?,
               val cost: Double?,
               val barRectF: RectF,
               val flagLabel: String,
               val xAxisLabel: String,
               val usageEstimate: Double? = null,
               val costEstimate: Double? = null,
               val touPeakColor: String? = null,
               val description: String = "",
               val rateGroupId: Int = -1)
