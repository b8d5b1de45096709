package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A horizontal bar filled from the left by each fill in turn, each as wide as its percent (0..1)
 * of the bar, with corners rounded to height / cornerRadiusDivider. animateTop sets how much of
 * each fill's width is drawn (0..1).
 */
class BudgetProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    data class Fill(val color: Int, val percent: Float, val overBudget: Boolean)

    var cornerRadiusDivider: Int = 2
    var data: List<Fill> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private var progress = 1f
    private val paint = Paint().apply { isAntiAlias = true }
    private val rect = RectF()

    fun animateTop(value: Float) {
        progress = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height.toFloat() / cornerRadiusDivider
        var left = 0f
        data.forEach { fill ->
            val right = (left + width * fill.percent.coerceIn(0f, 1f) * progress).coerceAtMost(width.toFloat())
            paint.color = fill.color
            rect.set(left, 0f, right, height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, paint)
            left = right
        }
    }
}
