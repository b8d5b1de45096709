package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Rect
import android.graphics.RectF

/** A bar stack: the period's total bar and its time-of-use parts. */
data class BarStack(val totalBar: Bar, val touBars: List<Bar>)

/** Average high and low temperature of a bar's period, as fractions of the chart's height. */
data class BarWeather(val averageHighScaleFactor: Double, val averageLowScaleFactor: Double)

/** Bars share the rect's width in equal slots; the y axis sits left of the rect. */
private fun slot(r: RectF, count: Int) = r.width() / count

/** Left edge of the index-th bar: the bar fills barSpacingMultiplier of its slot, the gap on its left. */
fun Bar.left(r: RectF, index: Int, barSpacingMultiplier: Float, yAxisWidth: Float, count: Int): Float =
    r.left + (index + 1 - barSpacingMultiplier) * slot(r, count)

fun Bar.right(r: RectF, index: Int, yAxisWidth: Float, count: Int): Float = r.left + (index + 1) * slot(r, count)

fun Bar.top(r: RectF): Float = r.bottom - r.height() * scaleFactor.toFloat()

fun Bar.bottom(r: RectF): Float = r.bottom

fun Bar.centerTextHorizontal(textBounds: Rect): Float = barRectF.centerX() - textBounds.width() / 2f

fun Bar.centerTextVertical(topMargin: Float): Float = barRectF.bottom + topMargin
