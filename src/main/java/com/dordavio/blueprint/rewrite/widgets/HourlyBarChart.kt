/*
 * Each setter stores its list and invalidates the view; onDraw reads them all at once. The width
 * is split into equal slots, one per bar. Each bar's barRectF is written during drawing, so it
 * holds the geometry of the last draw. Coaching lines use the same slots, and their level is a
 * fraction of the height measured from the bottom.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.dordavio.blueprint.R

/**
 * The day's hourly average bars, each drawn in its rate group's paint, with a coaching level line
 * across each off-peak tier's columns. A selected rate group is drawn at full strength and the
 * others faded; -1 selects none.
 */
class HourlyBarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Also colours bars whose rate group has no entry in the paint list.
     */
    val defaultOffPeakBarColor: Int = context.color(R.color.touOffElectricityTopGradient)

    private var paints: List<RateGroupPaint> = emptyList()
    private var coachingList: List<CoachingData> = emptyList()
    private var bars: List<HourlyAverageBar> = emptyList()
    private var selectedRateGroupId = -1
    private val defaultPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = defaultOffPeakBarColor
    }
    private val coachingPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
        color = context.color(R.color.darkTextPrimary)
    }
    private val barSpacing = dpToPx(2f)

    fun setParentColorList(list: List<RateGroupPaint>) {
        paints = list
        invalidate()
    }

    fun setCoachingList(list: List<CoachingData>) {
        coachingList = list
        invalidate()
    }

    fun setHourlyAverageList(list: List<HourlyAverageBar>) {
        bars = list
        invalidate()
    }

    fun selectPeak(rateGroupId: Int) {
        selectedRateGroupId = rateGroupId
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no bars, nothing is drawn, not even coaching lines, and this avoids dividing by
        // zero.
        if (bars.isEmpty()) return
        val slot = width.toFloat() / bars.size
        bars.forEachIndexed { index, bar ->
            val paint = paints.find { it.rateGroupId == bar.rateGroupId }?.paint ?: defaultPaint
            val alpha = paint.alpha
            // The paint is shared by every bar of its rate group, so its alpha is faded for this
            // bar only and restored afterwards.
            if (selectedRateGroupId != -1 && bar.rateGroupId != selectedRateGroupId) paint.alpha = alphaInt(0.3f)
            // Example: width 240 with 24 bars gives a slot of 10. Bar 3 spans 30 + spacing to 40 −
            // spacing, and its top is half the height when its scaleFactor is 0.5.
            bar.barRectF.set(index * slot + barSpacing, height * (1 - bar.scaleFactor), (index + 1) * slot - barSpacing, height.toFloat())
            canvas.drawRect(bar.barRectF, paint)
            paint.alpha = alpha
        }
        coachingList.forEach { coaching ->
            val y = height * (1 - coaching.level)
            // Runs from the first column's left edge to the last column's right edge; columns (2,
            // 4) with slot 10 span x 20 to 50.
            canvas.drawLine(coaching.columns.first * slot, y, (coaching.columns.second + 1) * slot, y, coachingPaint)
        }
    }
}
