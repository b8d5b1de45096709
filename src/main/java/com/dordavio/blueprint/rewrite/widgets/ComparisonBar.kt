/*
 * Draws horizontal rounded bars along the bottom of the view, each reaching its scale factor times
 * the clip's right edge, and labels each bar with text inside it or with a tooltip flag above it.
 * setData stores the entries and invalidates. Every onDraw then recomputes each entry's barRect
 * and paints the bar, its label or flag, and an optional circle near the bar's end. animate runs a
 * ValueAnimator that moves the shared centerX and fades the flag paints in, invalidating on each
 * frame, so flags only appear after animate has produced a frame. Flag geometry, the pointer path
 * and the text bounds live in reused fields rather than per entry.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.dordavio.blueprint.R

class ComparisonBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * One bar entry. A null backgroundColor paints the comparison_shader drawable instead of a
     * solid fill, a null circleIndicatorColor skips the circle, and drawFlag chooses the floating
     * flag over the in-bar label. barRect is overwritten on every draw by setBarRect, so it only
     * holds real geometry after a draw.
     */
    data class Comparison(val scaleFactor: Float, val backgroundColor: Int?, val circleIndicatorColor: Int?, val textColor: Int,
                          val usageValue: String, val barRect: RectF = RectF(), val drawFlag: Boolean = false)
    private val graphicMedium: Typeface? = ResourcesCompat.getFont(context, R.font.graphik_medium_app)
    /**
     * Entries are drawn in order, and every bar gets the same vertical band, so later entries
     * paint over earlier ones.
     */
    private val dataList: MutableList<Comparison> = mutableListOf()
    /**
     * Bar geometry derives from this height: corners use half of it, so a bar at its minimum width
     * of barHeight is a full circle.
     */
    private val barHeight = dpToPx(24f)
    private val barRadius = barHeight / 2
    /**
     * Slightly smaller than half the bar height, so a band of bar colour barHeight/18 wide (about
     * 1.3dp at 24dp) stays visible around the indicator.
     */
    private val circleRadius = barHeight / 2.25f
    /**
     * Distance from the bar's right end back to the centre of its last rounded cap, where the
     * indicator sits.
     */
    private val circleOffset = barHeight / 2
    private val estimateFlagPointerWidth = dpToPx(2f)
    private val estimateFlagPointerHeight = dpToPx(4f)
    private val estimateFlagBottomMargin = dpToPx(6f)
    private val estimateFlagHorizontalPadding = dpToPx(8f)
    private val estimateFlagVerticalPadding = dpToPx(8f)
    private val estimateFlagRadius = dpToPx(2f)
    /**
     * Reused for the flag's pointer triangle and reset at the start of each drawEstimateFlag.
     */
    private val flagPath = Path()
    private var barPaint: Paint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
    }
    private val flagPaint = Paint().apply {
        alphaInt(0f)
        color = context.color(R.color.comparisonBarFlagContainer)
        isAntiAlias = true
    }
    private var circleIndicatorPaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
    }
    private val estimateFlagTextPaint = TextPaint().apply {
        isAntiAlias = true
        typeface = graphicMedium
        textSize = sp(12f)
        color = context.color(R.color.darkTextSecondary)
        alphaInt(0f)
    }
    private val usageBarValueTextPaint = TextPaint().apply {
        isAntiAlias = true
        typeface = graphicMedium
        textSize = sp(12f)
        color = context.color(android.R.color.white)

    }
    /**
     * Horizontal centre of the flag text, written only by the slide animation and read on every
     * draw.
     */
    private var centerX = 0f
    private var flagSlideAnimator: ValueAnimator = ValueAnimator()

    /**
     * Holds the measured text bounds first and then the flag's final box, so its contents change
     * meaning partway through drawEstimateFlag.
     */
    private val estimateFlagContainer = Rect()
    private val usageBarValueContainer = Rect()
    /**
     * Set to true by the first animation frame and never cleared here, so flags stay hidden until
     * animate has produced a frame.
     */
    private var drawFlag = false
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dataList.forEach { data ->
            val clipRect = canvas.clipBounds
            setBarRect(clipRect, data)
            drawBarRect(canvas, data)
            // Drawn after the bar and its label or flag, so the circle sits on top of the bar's
            // right cap.
            data.circleIndicatorColor?.let {
                drawIndicator(canvas, data, it)
            }
        }
    }

    /**
     * Slides the flag from the left edge to near the end circle of a bar of the given scale factor
     * while fading it in. It does nothing before measurement, because the end position depends on
     * measuredWidth. Cancelling first leaves a single animator driving centerX.
     */
    fun animate(scaleFactor: Float) {
        if(measuredWidth > 0) {
            flagSlideAnimator.cancel()
            flagSlideAnimator = ValueAnimator.ofFloat(
                0f,
                (measuredWidth * scaleFactor) - circleOffset
            )
            flagSlideAnimator.addUpdateListener { animator ->
                val value = animator.animatedValue.toString().toFloat()
                // Alpha follows progress. With width 1000, scaleFactor 0.5 and circleOffset 24 the
                // end value is 476, so at value 238 the alpha is round(255 * 0.5) = 128 and
                // centerX is 250.
                flagPaint.alpha = alphaInt(value / (measuredWidth * scaleFactor - circleOffset))
                estimateFlagTextPaint.alpha =
                    alphaInt(value / (measuredWidth * scaleFactor - circleOffset))
                centerX = value + circleOffset / 2
                drawFlag = true
                invalidate()
            }
            flagSlideAnimator.duration = SLIDE_ANIMATION_DURATION
            flagSlideAnimator.interpolator = FastOutSlowInInterpolator()
            flagSlideAnimator.start()
        }
    }

    /**
     * Builds and draws the tooltip above the bar. The box spans from centerX minus half the text
     * width minus one horizontal padding to centerX plus half the text width, so the text, drawn
     * one padding in from the left, is centred on centerX.
     */
    private fun drawEstimateFlag(canvas: Canvas, data: Comparison) {
        estimateFlagTextPaint.getTextBounds(data.usageValue, 0, data.usageValue.length, estimateFlagContainer)
        flagPath.reset()
        val left = flagLeft(data.barRect, centerX, estimateFlagContainer.width())
        val right = left + estimateFlagContainer.width() + estimateFlagHorizontalPadding.toInt()
        // The box is as tall as the text plus twice the vertical padding plus the pointer height.
        // Its bottom sits estimateFlagBottomMargin above the bar, and the pointer tip hangs below
        // that, 2dp above the bar with the 6dp margin and 4dp pointer.
        val top = flagTop(data.barRect, estimateFlagContainer.height())
        val bottom = data.barRect.top.toInt() - estimateFlagBottomMargin.toInt()
        estimateFlagContainer.set(left, top, right, bottom)

        // When the box would cross the clip's right edge, the animation stops at full opacity and
        // the box is pinned to that edge. Because width() is read after right moves, the new left
        // equals the old left minus one padding: old left 900, edge 1000 and padding 8 give width
        // 100 and left 892. The pointer then aims at the bar's end circle.
        if (centerX.rightEdge(estimateFlagContainer.width()) >= canvas.right()) {
            cancelAnimation()
            estimateFlagContainer.right = canvas.right()
            estimateFlagContainer.left = estimateFlagContainer.pinFlagRight(estimateFlagContainer.width())
            flagPath.apply {
                moveTo(data.indicatorLeftOffset(), estimateFlagContainer.flagPointerTop())
                lineTo(data.indicatorRightOffset(), estimateFlagContainer.flagPointerTop())
                lineTo(data.indicatorCenter(), estimateFlagContainer.flagPointerBottom())
                close()
            }
        } else {
            // Recomputes the same left and right as above, so the box is unchanged; the pointer is
            // centred under the box.
            val realLeft =
                flagLeft(data.barRect, centerX, estimateFlagContainer.width())
            estimateFlagContainer.left = realLeft
            estimateFlagContainer.right = left + estimateFlagContainer.width()

            flagPath.apply {
                moveTo(
                    estimateFlagContainer.flagPointerLeft(),
                    estimateFlagContainer.flagPointerTop()
                )
                lineTo(
                    estimateFlagContainer.flagPointerRight(),
                    estimateFlagContainer.flagPointerTop()
                )
                lineTo(
                    estimateFlagContainer.flagPointerCenterX(),
                    estimateFlagContainer.flagPointerBottom()
                )
                close()
            }
        }
        // Geometry is computed on every draw, but nothing is painted until an animation frame has
        // set drawFlag.
        if (drawFlag) {
            canvas.drawRoundRect(
                estimateFlagContainer.left.toFloat(),
                estimateFlagContainer.top.toFloat(),
                estimateFlagContainer.right.toFloat(),
                estimateFlagContainer.bottom.toFloat(),
                estimateFlagRadius,
                estimateFlagRadius,
                flagPaint
            )
            canvas.drawPath(flagPath, flagPaint)

            canvas.drawText(
                data.usageValue,
                estimateFlagContainer.positionTextHorizontal(),
                alignVerticalCenterText(estimateFlagContainer, estimateFlagTextPaint),
                estimateFlagTextPaint
            )
        }
    }

    /**
     * Stops the slide where it is and forces both flag paints fully opaque, so a pinned flag is
     * not left part-faded.
     */
    private fun cancelAnimation() {
        flagSlideAnimator.cancel()
        flagPaint.alpha = alphaInt(1f)
        estimateFlagTextPaint.alpha = alphaInt(1f)
    }
    /**
     * Uses the clip bounds, so the flag pins to the drawable area's right edge rather than to the
     * view's width.
     */
    private fun Canvas.right() = clipBounds.right
    private fun Comparison.indicatorLeftOffset() = barRect.centerToCircleOffset() - estimateFlagPointerWidth
    private fun Comparison.indicatorRightOffset() = barRect.centerToCircleOffset() + estimateFlagPointerWidth
    private fun Comparison.indicatorCenter() = barRect.centerToCircleOffset()

    /**
     * Replaces the entries and redraws. The Comparison objects themselves are kept, and their
     * barRect is written during drawing.
     */
    fun setData(data: List<Comparison>) {
        dataList.clear()
        dataList.addAll(data)
        invalidate()
    }

    /**
     * Bars sit on the clip's bottom edge and are barHeight tall. Length is clipRect.right *
     * scaleFactor but never below barHeight: with right 1000 and barHeight 48, scale 0.5 gives
     * 500, while 0.01 (10), 0 or a negative factor gives 48.
     */
    private fun setBarRect(clipRect: Rect, data: Comparison) {
        val right = when {
            //fall back to the bar height when there is no data
            data.scaleFactor == 0f -> {
                barHeight
            }
            clipRect.right * data.scaleFactor >= barHeight -> {
                //compute the full scale factor
                (clipRect.right * data.scaleFactor)
            }
            else -> {
                barHeight
            }
        }
        data.barRect.set(
            clipRect.left.toFloat(), clipRect.bottom - barHeight, right,
            clipRect.bottom.toFloat()
        )
    }

    /**
     * A solid colour is drawn directly. Otherwise the shader drawable is stretched from the bar's
     * left to the clip's right edge and clipped to the bar's rounded shape, so a shorter bar shows
     * only the left part of the same drawable.
     */
    private fun drawBarRect(canvas: Canvas, data: Comparison) {
        data.backgroundColor?.let {
            barPaint.color = it
            canvas.save()
            canvas.clipRect(data.barRect)
            canvas.drawRoundRect(data.barRect, barRadius, barRadius, barPaint)
            canvas.restore()
        } ?: run{
            val drawable = resources.getDrawable(R.drawable.comparison_shader, null).apply {
                setBounds(data.barRect.left.toInt(), data.barRect.top.toInt(), canvas.clipBounds.right, data.barRect.bottom.toInt())
            }
            canvas.save()
            val path = Path().apply {
                addRoundRect(data.barRect, barRadius, barRadius, Path.Direction.CW)
                close()
            }
            canvas.clipPath(path)
            drawable.draw(canvas)
            canvas.restore()
        }

        // Entries with drawFlag get the floating flag; otherwise only solid-coloured bars get an
        // inline label.
        if(data.drawFlag) {
            drawEstimateFlag(canvas, data)
        } else {
            data.backgroundColor?.let {
                drawUsageValue(canvas, data)
            }
        }
    }

    /**
     * Right-aligns the value inside the bar so it ends one padding before a barHeight-wide space
     * kept for the indicator. The label is drawn only if its box (text width plus two paddings) is
     * narrower than the bar minus barHeight. With barHeight 24, padding 8 and text 40 the box is
     * 56, so the bar must exceed 80.
     */
    private fun drawUsageValue(canvas: Canvas, data: Comparison) {
        usageBarValueTextPaint.apply {
            color = data.textColor
        }
        usageBarValueTextPaint.getTextBounds(data.usageValue, 0, data.usageValue.length, usageBarValueContainer)

        val textBoundWidth = usageBarValueContainer.width()
        usageBarValueTextPaint.textAlign

        usageBarValueContainer.set(data.barValueContainerLeftEdge(textBoundWidth).toInt(), data.barRect.top.toInt(), data.barValueContainerRightEdge().toInt(), data.barRect.bottom.toInt())

        if(
            usageBarValueContainer.width() < data.barRect.width() - barHeight
        ) {
            canvas.drawText(
                data.usageValue,
                usageBarValueContainer.left + estimateFlagHorizontalPadding,
                alignVerticalCenterText(usageBarValueContainer, usageBarValueTextPaint),
                usageBarValueTextPaint
            )
        }
    }

    /**
     * Centred on the bar's last rounded cap, at barRect.right minus circleOffset.
     */
    private fun drawIndicator(canvas: Canvas, data: Comparison, indicatorColor: Int) {
        circleIndicatorPaint.color = indicatorColor
        canvas.drawCircle(
            data.barRect.centerToCircleOffset(), data.barRect.centerY(),
            circleRadius, circleIndicatorPaint
        )
    }

    companion object {
        /**
         * Slide duration in milliseconds.
         */
        const val SLIDE_ANIMATION_DURATION = 650L
    }
    /**
     * Paint.ascent is negative, so the baseline lands half the ascent below the centre: centre 100
     * and ascent -12 give 106, roughly centring the glyphs.
     */
    private fun alignVerticalCenterText(container: Rect, textPaint: TextPaint) = container.centerY() - textPaint.ascent() / 2
    private fun RectF.centerToCircleOffset() = right - circleOffset
    /**
     * Half the text width uses integer division, so odd widths round down.
     */
    private fun flagLeft(rect: RectF, centerFlagX: Float, flagTextContainerWidth: Int) =
        centerFlagX.minus(estimateFlagHorizontalPadding).minus(flagTextContainerWidth / 2).toInt()
    private fun Float.rightEdge(flagTextContainerWidth: Int) = this.plus(flagTextContainerWidth / 2)
    private fun flagTop(rect: RectF, flagTextContainerHeight: Int) = rect.top
        .minus(estimateFlagBottomMargin)
        .minus(estimateFlagPointerHeight)
        .minus(flagTextContainerHeight)
        .minus(estimateFlagVerticalPadding*2)
        .toInt()
    private fun Rect.flagPointerCenterX() = centerX().toFloat()
    private fun Rect.flagPointerLeft() = flagPointerCenterX() - estimateFlagPointerWidth
    /**
     * The pointer base is twice estimateFlagPointerWidth wide, centred on the box.
     */
    private fun Rect.flagPointerRight() = flagPointerLeft() + ( estimateFlagPointerWidth * 2)
    private fun Rect.flagPointerTop() = this.bottom.toFloat()
    /**
     * The pointer tip lies estimateFlagPointerHeight below the box's bottom edge.
     */
    private fun Rect.flagPointerBottom() = this.bottom + estimateFlagPointerHeight
    private fun Rect.pinFlagRight(flagTextContainerWidth: Int) = this.right
        .minus(flagTextContainerWidth)
        .minus(estimateFlagHorizontalPadding.toInt())
    private fun Rect.positionTextHorizontal() = this.left + estimateFlagHorizontalPadding
    /**
     * Maps 0..1 to a 0..255 paint alpha with rounding, so 0.5 gives 128.
     */
    private fun alphaInt(alpha: Float) = Math.round(255 * alpha)
    private fun Comparison.barValueContainerRightEdge() = barRect.right - barHeight
    /**
     * Left edge of the inline label box: its right edge minus the text width and two horizontal
     * paddings.
     */
    private fun Comparison.barValueContainerLeftEdge(textBoundWidth: Int) = this.barValueContainerRightEdge().minus(estimateFlagHorizontalPadding * 2).minus(textBoundWidth)
}
