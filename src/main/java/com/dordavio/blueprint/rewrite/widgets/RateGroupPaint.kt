package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Paint
import android.graphics.RectF

/** The paint and text colour a rate group's hourly bars are drawn with. */
data class RateGroupPaint(val rateGroupId: Int, val paint: Paint, val textColor: Int)

/** A coaching level (a fraction of the chart height) drawn across the columns first..second. */
data class CoachingData(val level: Float, val columns: Pair<Int, Int>)

/** The total row of the peak breakdown: no rate group, so it shows no rate and never expands. */
val totalCoachingDefault = HourlyAverageBar(
    totalUnit = 0.0,
    startTime = "",
    scaleFactor = 0f,
    barRectF = RectF(),
    unitCost = null,
    rateGroupId = -1,
    barColor = 0,
    cost = 0.0,
    description = "Total"
)
