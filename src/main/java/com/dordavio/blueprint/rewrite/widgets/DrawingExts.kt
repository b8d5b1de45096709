package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.graphics.ColorUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

/** Density-independent pixels to pixels. */
fun dpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

fun dpToPx(dp: Int): Float = dpToPx(dp.toFloat())

/** Scaled pixels to pixels. */
fun sp(sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)

fun Float.dpToPx(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

fun Context.color(@ColorRes id: Int): Int = getColor(id)

/** An alpha fraction 0..1 as 0..255. */
fun alphaInt(alpha: Float): Int = (alpha * 255).roundToInt()

/** Blends from one colour to the other; fraction 0 gives from, 1 gives to. */
fun interpolateColor(fraction: Float, from: Int, to: Int): Int =
    ColorUtils.blendARGB(from, to, fraction.coerceIn(0f, 1f))

fun Canvas.centerX(offset: Float = 0f): Float = width / 2f + offset

fun Canvas.centerY(offset: Float = 0f): Float = height / 2f + offset

fun Rect.halfWidth(): Float = width() / 2f

fun Rect.halfHeight(): Float = height() / 2f

/** The offset of the next text line above this one, margin apart. */
fun Rect.textSpacing(margin: Float): Float = -(height() + margin)

/** X of the index-th of count points across this rect. */
fun RectF.widthScale(index: Int, count: Int, offset: Float = 0f): Float = left + offset + index * width() / count

/** Y of a point scaled to the rect's height by its dial progress. */
fun heightScale(rect: RectF, point: RealTimeDataPoint): Float = rect.bottom - rect.height() * point.dialProgress

/** Baseline of a y axis label centred on y. */
fun RectF.yAxisLabelTop(textBounds: Rect, y: Float): Float = y + textBounds.halfHeight()

fun RectF.budgetIconTop(budgetTop: Float, iconSize: Float): Int = (budgetTop - iconSize / 2).roundToInt()

fun RectF.budgetIconBottom(budgetTop: Float, iconSize: Float): Int = (budgetTop + iconSize / 2).roundToInt()

val timeFormatter: DateFormat = SimpleDateFormat("h:mm a", Locale.getDefault())

val rectCornerRadius: Float = dpToPx(4f)

val filterIndicatorWidth: Float = dpToPx(4f)
