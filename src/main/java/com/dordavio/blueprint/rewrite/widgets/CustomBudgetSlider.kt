/*
 * The slider keeps its position in scaleFactor, clamped to 0..1. A touch, or a call to
 * updateSliderPosition, sets the position, redraws the view and passes the value to the listener
 * through onSlide. Drawing and touch both map 0..1 onto the same span, from radius to width minus
 * radius, so the thumb stays under the finger.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.dordavio.blueprint.R

/** Told of the slider's moves: the new position (0..1), and whether the user is dragging it. */
interface OnSlideListener {
    fun onSlide(slideOffSet: Float)

    /**
     * Called only with true, once at the start of each drag and before that drag's first onSlide.
     */
    fun updateBudgetComparator(update: Boolean)
}

/**
 * A horizontal budget slider: a track filled up to the thumb at scaleFactor (0..1) of its width,
 * with a mark at the recommended position. Dragging it, or updateSliderPosition, moves the thumb
 * and tells the listener.
 */
class CustomBudgetSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    var scaleFactor: Float = 0f
        private set

    /**
     * Null until setRecommendedIndicator is called; while null, no mark is drawn.
     */
    private var recommendedIndicator: Float? = null
    private var listener: OnSlideListener? = null

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.gaugeBackgroundColor) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.accent) }
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.comparisonTrendingUnder) }

    fun setSliderListener(listener: OnSlideListener) {
        this.listener = listener
    }

    fun setRecommendedIndicator(position: Float) {
        recommendedIndicator = position.coerceIn(0f, 1f)
        invalidate()
    }

    fun updateSliderPosition(position: Float) {
        scaleFactor = position.coerceIn(0f, 1f)
        invalidate()
        // Also fires for programmatic moves, always with the clamped value.
        listener?.onSlide(scaleFactor)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is the thumb centre's travel. For example, with width 300 and height 40 the track
        // is 260, so a touch at x 150 gives (150 − 20) / 260 = 0.5. A view no wider than it is
        // tall consumes no touches.
        val track = width - height
        if (track <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag; the hold is released on up
                // or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.updateBudgetComparator(true)
                updateSliderPosition((event.x - height / 2f) / track)
            }
            MotionEvent.ACTION_MOVE -> updateSliderPosition((event.x - height / 2f) / track)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consumes the whole gesture so MOVE and UP events keep arriving.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        val trackHeight = height / 4f
        val top = radius - trackHeight / 2
        val thumbX = radius + (width - height) * scaleFactor
        canvas.drawRoundRect(radius, top, width - radius, top + trackHeight, trackHeight, trackHeight, trackPaint)
        canvas.drawRoundRect(radius, top, thumbX, top + trackHeight, trackHeight, trackHeight, fillPaint)
        recommendedIndicator?.let {
            val x = radius + (width - height) * it
            // A full-height bar half a track height wide. It is drawn before the thumb, so the
            // thumb covers it.
            canvas.drawRect(x - trackHeight / 4, 0f, x + trackHeight / 4, height.toFloat(), indicatorPaint)
        }
        // The thumb's diameter equals the view's height.
        canvas.drawCircle(thumbX, radius, radius, fillPaint)
    }
}
