/*
 * Draws a pannable, pinch-zoomable area chart of whole-home readings around a focal index, with an
 * optional always-on or secondary overlay, a value box and time boxes at the top, and a usage or
 * cost total at the bottom. Data comes in through the list setters, showAlwaysOn and
 * showSecondaryFilter. Each list setter and the dataInScopeSize setter reassigns focalPointIndex,
 * whose setter copies the window around the focal index into the scoped lists and sets leftGap and
 * rightGap before invalidating. onDraw reads only the scoped lists and gaps, and it sets the
 * navigation flags that the next ACTION_DOWN checks. Drags and pinches change focalPointIndex and
 * dataInScopeSize and report through onFocalIndexChangeListener, which must be assigned before any
 * touch or scope change.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator

import androidx.core.content.res.ResourcesCompat

import com.dordavio.blueprint.R
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.minuteOfDay
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.ui.getTouColor

import java.util.Date

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.joda.time.DateTime

/**
 * Custom view to show Real Time Graph
 */
class RealTimeGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Constants
     */
    private val touPath = Path()
    /**
     * Color for TOU strip segments whose full-data index falls in no cost container's
     * applicability range.
     */
    private val offPeakColor = context.getColor(R.color.off_peak_color)
    /**
     * Medium is used for the focal time, focal value and total figure; regular is used for the
     * time boxes, the summary prefix and the cost.
     */
    private val graphicMedium = ResourcesCompat.getFont(context, R.font.graphik_medium_app)
    private val graphicRegular = ResourcesCompat.getFont(context, R.font.graphik_regular_app)

    /**
     * Colors
     */
    private val colorPulseCenter = context.getColor(R.color.pulseCenter)
    /**
     * drawData paints the outer ring, then the middle ring, then the center ring over each other,
     * so the smaller rings stay visible on top.
     */
    private val colorPulseMiddle = context.getColor(R.color.pulseMiddle)
    private val colorPulseOuter = context.getColor(R.color.pulseOuter)
    /**
     * solarDataPaint takes only the start color; both colors also form solarColorList.
     */
    private val colorSolar = context.getColor(R.color.solar_gradient_start)
    private val colorSolarEnd = context.getColor(R.color.solar_gradient_end)
    /**
     * Six stops of the whole-home fill gradient; gradientColorList lists them in reverse, so
     * rtgGradient6 lands at chartRect.top and rtgGradient1 at chartRect.bottom.
     */
    private val gaugeGradient1 = context.getColor(R.color.rtgGradient1)
    private val gaugeGradient2 = context.getColor(R.color.rtgGradient2)
    private val gaugeGradient3 = context.getColor(R.color.rtgGradient3)
    private val gaugeGradient4 = context.getColor(R.color.rtgGradient4)
    private val gaugeGradient5 = context.getColor(R.color.rtgGradient5)
    private val gaugeGradient6 = context.getColor(R.color.rtgGradient6)
    /**
     * Overlay gradient stops, mutable: showSecondaryFilter derives them from the caller's color,
     * and assigning alwaysOnFullDataList resets them to the always-on resource colors with bottom
     * and top swapped.
     */
    private var secondaryDataTopGradient = context.getColor(R.color.alwaysOnTopGradient)
    private var secondaryDataBottomGradient = context.getColor(R.color.alwaysOnBottomGradient)

    /**
     * Disabled Whole Home Colors
     */
    private val disabledWholeHome = context.getColor(R.color.icon_color_primary)
    /**
     * Two equal stops give a flat single-color fill, which getGradientList returns while an
     * overlay is active.
     */
    private val disabledWholeHomeGradientColorList =
        intArrayOf(disabledWholeHome, disabledWholeHome)

    /**
     * Filter Indicator Colors
     */
    private var filterColor = context.getColor(R.color.data_light_purple)
    private var filterColorThreeShadesDarker = filterColor.darken(0.45f)
    /**
     * Indicator dot colors for the value box. Each paint copies its color once at construction, so
     * reassigning these vars afterwards does not recolor the dots.
     */
    private var alwaysOnColor: Int = context.getColor(R.color.alwaysOnTopGradient)
    private var hvacColor: Int = context.getColor(R.color.hvacOnTopGradient)
    private val alwaysOnPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = alwaysOnColor
    }
    private val hvacPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = hvacColor
    }

    /**
     * Index into wholeHomeFullData under the dial. Assigning it, even to its current value,
     * rebuilds the scoped lists and gaps, which is how the other setters refresh the window. The
     * overlay lists are read at the same indices, so each one needs an entry for every index the
     * window covers.
     */
    var focalPointIndex = 0
        set(value) {
            // applicableCostContainer becomes the first container whose applicability start..end,
            // taken as Ints with null bounds as 0, contains the focal index; it stays null when
            // none matches, and drawDataValue then falls back to costMultiplier.
            field = value
            /***
             * Called every time the dial or the scope changes
             *
             * focalPointIndex -> minute of the day the dial is pointing at
             * dataInScopeSize -> number of data points drawn within chartRect
             *
             * If the scope starts before the first data point, the missing part becomes leftGap
             * and the data from index 0 to (focalPointIndex + dataInScopeSize / 2), or to the last
             * index if that comes first, is scoped.
             * If the scope ends after the last data point, the missing part becomes rightGap
             * and the data from (focalPointIndex - dataInScopeSize / 2) to the last index is scoped.
             * Otherwise the data from (focalPointIndex - dataInScopeSize / 2) to (focalPointIndex + dataInScopeSize / 2) is scoped.
             */
            applicableCostContainer =
                costContainerList.firstOrNull { costContainer ->
                    focalPointIndex in (costContainer.rateIntervalType?.applicability?.start?.toInt() ?: 0)..(costContainer.rateIntervalType?.applicability?.end?.toInt()
                        ?: 0)
                }

            //clear scoped lists
            wholeHomeDataFullScoped.clear()
            // All scoped lists are emptied; only the list for the active mode is refilled below,
            // so the inactive overlay stays empty.
            alwaysOnScoped.clear()
            secondaryDataScoped.clear()
            // Left-edge case, e.g. dataInScopeSize 174 (half 87) and focal 40: 40 - 87 = -47, so
            // leftGap is 47 bar widths (47 * chartRect.width() / 174) and indices 0..127 are
            // copied.
            if (focalPointIndex - (dataInScopeSize / 2) < 0) {
                val leftPlaceHolder = abs(focalPointIndex - (dataInScopeSize / 2))
                leftGap =
                    ((leftPlaceHolder.toFloat() * (chartRect.width() / dataInScopeSize.toFloat())))
                rightGap = 0.0f
                val rightBound = focalPointIndex + (dataInScopeSize / 2)
                if (rightBound >= 0) {
                    // minOf keeps the copy inside the data when the list is shorter than the
                    // window on both sides.
                    for (i in 0..minOf(rightBound, wholeHomeFullData.lastIndex)) {
                        wholeHomeDataFullScoped.add(wholeHomeFullData[i])
                        // Always-on takes precedence over the secondary overlay when both flags
                        // are set.
                        if (enableAlwaysOnFilter) {
                            alwaysOnScoped.add(alwaysOnFullDataList[i])
                        } else if (showSecondaryData) {
                            secondaryDataScoped.add(secondaryDataFullDataList[i])
                        }
                    }
                }
            } else if (focalPointIndex + (dataInScopeSize / 2) > wholeHomeFullData.lastIndex) {
                leftGap = 0.0f
                val rightPlaceHolder =
                    abs(focalPointIndex + (dataInScopeSize / 2) - wholeHomeFullData.lastIndex)
                rightGap =
                    ((rightPlaceHolder.toFloat() * (chartRect.width() / dataInScopeSize.toFloat())))
                val leftBound = focalPointIndex - (dataInScopeSize / 2)
                // leftBound is at least 0 here because the left-edge branch did not match.
                if (leftBound <= wholeHomeFullData.lastIndex) {
                    for (i in leftBound..wholeHomeFullData.lastIndex) {
                        wholeHomeDataFullScoped.add(wholeHomeFullData[i])
                        if (enableAlwaysOnFilter) {
                            alwaysOnScoped.add(alwaysOnFullDataList[i])
                        } else if (showSecondaryData) {
                            secondaryDataScoped.add(secondaryDataFullDataList[i])
                        }
                    }
                }
            } else {
                // Both bounds lie inside the data, e.g. focal 700 copies 613..787, which is 175
                // points, one more than dataInScopeSize because the range is inclusive.
                leftGap = 0.0f
                rightGap = 0.0f
                val leftBound = focalPointIndex - (dataInScopeSize / 2)
                val rightBound = focalPointIndex + (dataInScopeSize / 2)

                if(leftBound <= rightBound){
                    for (i in leftBound..rightBound) {
                        wholeHomeDataFullScoped.add(wholeHomeFullData[i])
                        if (enableAlwaysOnFilter) {
                            alwaysOnScoped.add(alwaysOnFullDataList[i])
                        } else if (showSecondaryData) {
                            secondaryDataScoped.add(secondaryDataFullDataList[i])
                        }
                    }
                }
            }
            invalidate()
        }

    /**
     * Pixels of empty chart left of the first scoped point when the window starts before index 0;
     * it is passed to every widthScale call and drawNavigationButton turns it into the Previous
     * Day cue.
     */
    private var leftGap = 0f

    /**
     * Pixels of empty chart right of the last point; unlike leftGap it is never passed to
     * widthScale and only drives the Next Day cue.
     */
    private var rightGap = 0f

    /**
     * Scoped index of the newest point at or before now, overwritten by today's fill and line
     * loops and then used to close the fill down to the bottom.
     */
    private var indexLastRealTimeDataPoint = 0

    /**
     * Taken from the first data timestamp; it makes drawing stop at now, lets ACTION_UP snap back
     * to the current minute and blocks next-day taps.
     */
    private var isToday = false

    /**
     * Touch handling, panToMinuteOfDay and the dataInScopeSize setter call this, so it must be
     * assigned before any of them runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var onFocalIndexChangeListener: OnFocalIndexChangeListener
    /**
     * Changing the fuel swaps the estimate rate: per cf for gas, per kWh otherwise, and 0.15 when
     * the service network returns null.
     */
    var fuelType: FuelType = FuelType.ELECTRICITY
        set(value) {
            field = value
            costMultiplier = if (value == FuelType.GAS) {
                AppState.serviceNetwork.getEstimatedCostPerCf() ?: 0.15
            } else {
                AppState.serviceNetwork.getEstimatedCostPerKwh() ?: 0.15
            }
            invalidate()
        }
    /**
     * Assignments are ignored while wholeHomeFullData is empty, so cost mode can only be switched
     * on once data exists.
     */
    var showCost = false
        set(value) {
            if (wholeHomeFullData.isNotEmpty()) {
                field = value
                invalidate()
            }
        }
    /**
     * Rate used when a point has no TOU unit cost or stored cost; it starts at the kWh rate until
     * fuelType is assigned.
     */
    private var costMultiplier: Double = AppState.serviceNetwork.getEstimatedCostPerKwh() ?: 0.15
    /**
     * Written by the focalPointIndex setter on every focal change, so a value assigned from
     * outside lasts only until the next pan.
     */
    var applicableCostContainer: DomainUsage.CostContainer? = null
    /**
     * Controls both the TOU strip under the chart and whether drawDataValue prices the focal point
     * with the container's unitCost.
     */
    var touEnabled = true
        set(value) {
            field = value
            invalidate()
        }

    /**
     * enableAlwaysOnFilter selects the always-on overlay. The two navigation flags are recomputed
     * by drawNavigationButton on each draw and read on ACTION_DOWN, so a tap acts on what the last
     * frame showed.
     */
    private var enableAlwaysOnFilter = false
    private var enableBackNavigation = false
    private var enableForwardNavigation = false

    /**
     * Rate windows; each applicability start..end is compared against full-data indices by the
     * focal setter and drawTouGridLine.
     */
    var costContainerList: List<DomainUsage.CostContainer> = listOf()


    /**
     * Must not be empty when assigned, since first() throws on an empty list. Reassigning
     * focalPointIndex to itself rebuilds the window over the new data.
     */
    var wholeHomeFullData: ArrayList<RealTimeDataPoint> = arrayListOf() //Full Set of Data
        set(value) {
            isToday = value.first().timestamp.isToday()
            field = value
            focalPointIndex = focalPointIndex
        }

    /**
     * Window currently drawn. It holds the same references as wholeHomeFullData, so indexOf maps a
     * scoped point back to its full index; with equal duplicates, indexOf returns the first match.
     */
    private val wholeHomeDataFullScoped: ArrayList<RealTimeDataPoint> = arrayListOf() //Portion in view

    /**
     * Always-on window, filled only while enableAlwaysOnFilter is true.
     */
    private var alwaysOnScoped: ArrayList<RealTimeDataPoint> = arrayListOf()
    private var alwaysOnFullDataList: ArrayList<RealTimeDataPoint> = arrayListOf()
        set(value) {
            // Entering always-on mode switches the secondary overlay off and restores the
            // always-on gradient before the window is rebuilt.
            showSecondaryData = false
            secondaryDataTopGradient = context.getColor(R.color.alwaysOnBottomGradient)
            secondaryDataBottomGradient = context.getColor(R.color.alwaysOnTopGradient)
            field = value
            focalPointIndex = focalPointIndex
        }
    /**
     * secondaryDataScoped is filled only while this is true and always-on is off.
     */
    private var showSecondaryData = false
    private var secondaryDataScoped = ArrayList<RealTimeDataPoint>()
    private var secondaryDataFullDataList = ArrayList<RealTimeDataPoint>()
        set(value) {
            // Turning always-on off here lets the rescoping below fill secondaryDataScoped instead
            // of alwaysOnScoped.
            enableAlwaysOnFilter = false
            field = value
            focalPointIndex = focalPointIndex
        }

    /**
     * Variables for animating the dial pulse
     */
    private var pulseOuterRingMultiplier: Float = 0f
    /**
     * Radius multipliers of the outer and middle pulse rings, changed only through
     * setPulseOuterRingMultiplier.
     */
    private var pulseMiddleRingMultiplier: Float = 0f
    private val pulseAnimationDuration = 1000L
    private fun setPulseOuterRingMultiplier(value: Float) {
        pulseOuterRingMultiplier = value
        // The middle ring grows at 1.3 times the outer ring, capped at 0.5: an outer value of 0.3
        // gives 0.39, and 0.75 gives 0.975, which is capped to 0.5.
        pulseMiddleRingMultiplier =
            if ((value * 1.3f) < 0.5f) value * 1.3f else 0.5f
        invalidate()
    }

    /**
     * The center ring is not animated, so the center dot keeps a constant size.
     */
    private val pulseCenterRingMultiplier = 0.25f


    /**
     * A negative value turns the overlay off and clears the list; zero or more builds a per-point
     * always-on series from wholeHomeFullData.
     */
    fun showAlwaysOn(alwaysOnVal: Double) {
        if (alwaysOnVal >= 0) {
            // Set before the list is assigned, so the rescoping in the list setter already fills
            // alwaysOnScoped.
            enableAlwaysOnFilter = true
            // maxBy returns null on an empty list, and the !! below then throws, so whole-home
            // data must be loaded first.
            var highest = wholeHomeFullData.maxBy { realTimeDataPoint -> realTimeDataPoint.value }

            // The daily value is spread over the minutes elapsed today, or over a full 1440-minute
            // day for past days: 720 at minute 360 gives 2.0 per minute.
            val minuteOfDay =
                if (isToday) minuteOfDay().toDouble() else 1440.0
            /**
             * AlwaysOn value per minute
             */
            val alwaysOnValuePerMinute = (alwaysOnVal / minuteOfDay)
            // toAlwaysOn receives the highest whole-home point as well as the per-minute value.
            val alwaysOnRtgData =
                toAlwaysOn(wholeHomeFullData, alwaysOnValuePerMinute, highest!!)
            alwaysOnFullDataList = alwaysOnRtgData
        } else {
            enableAlwaysOnFilter = false
            alwaysOnFullDataList.clear()
            invalidate()
        }
    }

    fun showSecondaryFilter(secondaryList: List<RealTimeDataPoint>, color: Int) {
        // Overlay colors change even when the list is empty: the darkened color at the top of the
        // gradient, the given color at the bottom.
        secondaryDataTopGradient = color.darken(0.45f)
        secondaryDataBottomGradient = color

        // For a non-empty list the flag is set first, then a new ArrayList copy is assigned, and
        // its setter rescopes; later changes to the caller's list do not reach the chart. An empty
        // list switches the overlay off and clears the old one.
        if (secondaryList.isNotEmpty()) {
            showSecondaryData = true
            secondaryList.let { realTimeDataPoints ->
                val list = ArrayList<RealTimeDataPoint>()
                realTimeDataPoints.forEach {
                    list.add(it)
                }
                secondaryDataFullDataList = list
            }
        } else {
            showSecondaryData = false
            secondaryDataFullDataList.clear()
            invalidate()
        }
    }


    /**
     * Two-phase pulse: the ring grows from 0 to 0.75 over 1000 ms with a mild overshoot, then
     * animateOutPulse shrinks it back over another 1000 ms. Each frame goes through
     * setPulseOuterRingMultiplier, which invalidates.
     */
    fun animatePulse() {
        val valueAnimator = ValueAnimator.ofFloat(0f, 0.75f)
        valueAnimator.duration = pulseAnimationDuration
        valueAnimator.interpolator = OvershootInterpolator(0.5f)
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val animatedValue = animator.animatedValue as Float
                setPulseOuterRingMultiplier(animatedValue)
            }
        })
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                // Starting the shrink from onAnimationEnd keeps the two phases in sequence;
                // calling animatePulse again while one is running starts an independent pair that
                // writes the same fields.
                animateOutPulse()
            }
        })
        valueAnimator.start()
    }

    /**
     * Shrinks the outer ring from 0.75 to 0 with ease-in-out; the middle ring follows it through
     * the setter.
     */
    private fun animateOutPulse() {
        val valueAnimatorOut = ValueAnimator.ofFloat(0.75f, 0f)
        valueAnimatorOut.duration = pulseAnimationDuration
        valueAnimatorOut.interpolator = AccelerateDecelerateInterpolator()
        valueAnimatorOut.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val animatedValue = animator.animatedValue as Float
                setPulseOuterRingMultiplier(animatedValue)
            }
        })
        valueAnimatorOut.start()
    }

    /**
     * Paints
     */

    private val dialPulsePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    /**
     * The same dark fill is used by three separate paints: the value box and the two time boxes.
     */
    private val dataValueContainerPaint: Paint = Paint().apply {
        color = Color.parseColor("#042030")
        style = Paint.Style.FILL
    }
    private val startingTimeContainerPaint: Paint = Paint().apply {
        color = Color.parseColor("#042030")
        style = Paint.Style.FILL
    }
    private val endingTimeContainerPaint: Paint = Paint().apply {
        color = Color.parseColor("#042030")
        style = Paint.Style.FILL
    }
    /**
     * Half-opacity halo behind a fully opaque dot that marks the focal point.
     */
    private val dataHighlightOutCirclePaint: Paint = Paint().apply {
        color = Color.WHITE
        alpha = alphaInt(.5f)
    }
    private val dataHighlightInnerCirclePaint: Paint = Paint().apply {
        color = Color.WHITE
        alpha = alphaInt(1f)
    }

    private val backNavTextPaint = Paint().apply {
        textSize = sp(12f)
        isAntiAlias = true
        color = Color.WHITE
    }

    /**
     * One-dp strokes for the three horizontal lines and the vertical lines at every 30th index.
     */
    private val gridLinePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(1f)
        isAntiAlias = true
        color = Color.WHITE
        alpha = alphaInt(.1f)
    }

    /**
     * No color here; drawTouGridLine sets one before drawing each segment.
     */
    private val touGridLinePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
        isAntiAlias = true
    }

    /**
     * Style, alpha and shader are reassigned in drawData: the fill pass uses alpha 100 and the
     * outline pass uses 255.
     */
    private val wholeHomeDataPaint: Paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = dpToPx(1f)
        isAntiAlias = true
        alpha = 100
    }

    private val solarDataPaint = Paint().apply {
        style = Paint.Style.FILL
        strokeWidth = dpToPx(1f)
        isAntiAlias = true
        color = colorSolar
    }

    private val endIndicatorPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(1f)
        color = Color.WHITE
    }

    private val dataHighlightPathPaint: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
        alpha = alphaInt(.5f)
    }

    /**
     * Reconfigured in drawSecondaryData in the same way: gradient fill at alpha 100, then a
     * full-opacity stroke.
     */
    private val secondaryDataPaint: Paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = dpToPx(1f)
        isAntiAlias = true
        alpha = 200
    }
    /**
     * Reversed stop order, so the stop listed first is drawn at chartRect.top.
     */
    private val gradientColorList = intArrayOf(
        gaugeGradient6,
        gaugeGradient5,
        gaugeGradient4,
        gaugeGradient3,
        gaugeGradient2,
        gaugeGradient1
    )
    private val solarColorList = intArrayOf(
        colorSolar,
        colorSolarEnd
    )
    private val endingTimeTextPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(12f)
        isAntiAlias = true
        typeface = graphicRegular
    }
    private val startingTimeTextPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(12f)
        isAntiAlias = true
        typeface = graphicRegular
    }

    private val totalSpendingValuePrefixTextPaint = TextPaint().apply {
        color = Color.WHITE
        isAntiAlias = true
        textSize = sp(12f)
        typeface = graphicRegular
    }
    private val totalSpendingValueTextPaint = TextPaint().apply {
        color = Color.WHITE
        isAntiAlias = true
        textSize = sp(12f)
        typeface = graphicMedium
    }

    private val dataTimeTextPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(12f)
        isAntiAlias = true
        typeface = graphicMedium
    }
    private val dataValueTextPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(16f)
        isAntiAlias = true
        typeface = graphicMedium
    }
    private val costValueTextPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(12f)
        isAntiAlias = true
        typeface = graphicRegular
    }
    private val yAxisPaint = TextPaint().apply {
        color = Color.WHITE
        textSize = sp(10f)
        isAntiAlias = true
        alpha = alphaInt(.3f)
    }

    /**
     * Rects
     */

    private val yAxisRect = Rect()
    /**
     * Bounds filled by getTextBounds during each draw, and the box rects built around them.
     */
    private val endingTimeRect = Rect()
    private val endingTimeContainerRect = RectF()
    private val startingTimeRect = Rect()
    private val startingTimeContainerRect = RectF()
    private val dataTimeRect = Rect()
    private val dataValueRect = Rect()
    private val costValueRect = Rect()
    private val dataValueContainerRect = RectF()
    /**
     * Holds the summary prefix bounds; it is seeded in init and rewritten on each summary draw,
     * and onMeasure reads its height to reserve space below the chart.
     */
    private val totalSpendingValueContainerRect = Rect()
    private val totalSpendingValueRect = Rect()
    /**
     * Plot area set in onMeasure; all x and y positions in the drawing code are computed from it.
     */
    private var chartRect = RectF()

    /**
     * Measurements
     */

    private val backNavTextRect = Rect()

    private val dataHighlightInnerCircleRadius = dpToPx(3f)

    private val dataHighlightOuterCircleRadius = dpToPx(5f)

    /**
     * Value box spacing: padding on each side, plus a gap between the time line and the value
     * line.
     */
    private val dataValueContainerVerticalPadding = dpToPx(8f)
    private val dataValueContainerHorizontalPadding = dpToPx(8f)
    private val dataValueContainerSpacing = dpToPx(4f)

    private val startingTimeContainerPadding = dpToPx(8f)

    private val endingTimeContainerPadding = dpToPx(8f)

    private val totalSpendingValueVerticalContainerPadding = dpToPx(8f)


    /**
     * ArrayLists
     */
    private val touchBarList = ArrayList<RectF>()

    /**
     * Paths
     */

    private val dataHighlightPath = Path()
    /**
     * Paths are reused across frames and reset before use; endIndicator is reset only at the start
     * of drawData.
     */
    private val wholeHomeDataPath = Path()
    private val endIndicator = Path()
    private val gridPath = Path()
    private val secondaryDataPath = Path()

    /**
     * Flags
     */

    private var touchedBarIndex: Int = 10

    /**
     * Number of index steps across chartRect. The setter reports the zoom as degrees, e.g. 174
     * gives (1440 - 174) / 1440 * 360, about 316.5, and 1440 gives 0, then rebuilds the window.
     * The initial 174 does not run the setter.
     */
    var dataInScopeSize = 174
        set(value) {
            field = value
            val invertedScale: Float =
                (1440f - value.toFloat()) / 1440f
            onFocalIndexChangeListener.onScopeChange(invertedScale * 360f)
            focalPointIndex = focalPointIndex
        }

    /**
     * Id of the pointer that started the drag; MOVE ignores events whose first pointer has a
     * different id.
     */
    private var activePointerId = -1

    /** Follows one drag from DOWN on, so MOVE reads the finger's velocity. */
    private var velocityTracker: VelocityTracker? = null

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {

            // The scale accumulates across pinch events rather than resetting for each gesture.
            scaleFactor *= scaleDetector.scaleFactor

            // Don't let the object get too small or too large.
            scaleFactor =
                max(0.042f, min(scaleFactor, 1f))
            // Clamping to 0.042..1 keeps the window between 60 and 1440 points: 1 gives (1.042 -
            // 1) * 1440 = 60.48, truncated to 60; 0.5 gives 780; 0.042 gives 1440. Pinching in
            // widens the window.
            dataInScopeSize =
                (abs(scaleFactor - 1.042f) * 1440).toInt()
            return true
        }
    }
    /**
     * Starts at 1, which corresponds to a 60-point window, while dataInScopeSize itself starts at
     * 174 until the first pinch.
     */
    private var scaleFactor = 1f
    private val scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, scaleListener)

    init {
        // Registering itself as touch listener routes every event on this view through onTouch.
        setOnTouchListener(this)
        // A sample prefix is measured up front so the first onMeasure can reserve bottom space
        // before any summary has been drawn; 21 is the sample's length.
        totalSpendingValuePrefixTextPaint.getTextBounds(
            "Total Cost for xxxxxx", 0, 21, totalSpendingValueContainerRect
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The bottom margin is the prefix text height plus padding on both sides; the chart starts
        // a third of the way down, leaving room for the boxes drawn above it.
        val totalBottomPadding =
            totalSpendingValueContainerRect.height().toFloat() + (totalSpendingValueVerticalContainerPadding * 2)
        chartRect.set(
            0f,
            measuredHeight * .33f,
            measuredWidth.toFloat(),
            measuredHeight.toFloat() - totalBottomPadding
        )

        // Resizes the existing touch bars over 1439 steps; setTouchBarWidth rebuilds the list on
        // every draw, so these sizes last only until the next frame.
        touchBarList.forEachIndexed { index, rect ->

            rect.set(
                chartRect.widthScale(
                    index,
                    1439
                ),
                measuredHeight * .33f,
                chartRect.widthScale(
                    index,
                    1439
                ) + (chartRect.width() / 1439),
                measuredHeight.toFloat() - totalBottomPadding
            )
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.actionMasked
        // A second finger sends the event only to the pinch detector, so no panning happens during
        // a pinch.
        if (event.pointerCount > 1) {
            return scaleDetector.onTouchEvent(event)
        }

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Each press starts a fresh velocity tracker and recycles the previous one.
                onFocalIndexChangeListener.onPanStart()

                activePointerId = event.getPointerId(0)
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }


                // The left quarter goes back while the back cue is shown; otherwise the right
                // quarter goes forward when the forward cue is shown and the day is not today. The
                // press still returns true, so the drag can continue.
                if (enableBackNavigation) {
                    if (event.x < chartRect.width() / 4) onFocalIndexChangeListener.onPreviousDayClicked()
                } else if (enableForwardNavigation && event.x > chartRect.width() * .75f && !isToday) onFocalIndexChangeListener.onNextDayClicked()

                return true
            }
            MotionEvent.ACTION_MOVE -> {

                val pointerId = event.getPointerId(0)
                if (pointerId == activePointerId) {
                    // The drag's tracker is fed this event too. computeCurrentVelocity(1, 1f)
                    // reports pixels per millisecond capped at 1, so gearShift (velocity * 10)
                    // moves at most 10 points per bar crossed.
                    val tracker = velocityTracker
                    tracker?.apply {
                        tracker.addMovement(event)
                        tracker.computeCurrentVelocity(1, 1f)
                    }
                    // The focal index steps only when the finger enters a new bar, not on every
                    // move event. touchedBarIndex is kept across gestures, so a drag that starts
                    // on the bar used last does not step until the finger leaves it.
                    touchBarList.forEachIndexed { index, rectF ->
                        /**
                         * Check if touch is interacting with data graph
                         * Check if motion event index is new
                         */
                        if (event.x > rectF.left && event.x < rectF.right && touchedBarIndex != index) {
                            tracker?.apply {

                                /**
                                 * If fewer than 180 points are in scope, move one point at a time
                                 */
                                val gearShift =
                                    if (dataInScopeSize < 180) 1 else (tracker.getXVelocity(
                                        activePointerId
                                    ) * 10f).toInt()
                                // A finger moving right (positive velocity) walks back to earlier
                                // indices, so the data follows the finger. With 300 points in
                                // scope, 0.46 px/ms gives a gearShift of 4 and focal 500 becomes
                                // 496. A step that would pass 0 or reach lastIndex is skipped
                                // whole, and slow drags that truncate to 0 do not move.
                                if (tracker.getXVelocity(activePointerId) > 0.0) {
                                    if (focalPointIndex - gearShift > -1)
                                        focalPointIndex -= gearShift
                                } else {
                                    if (focalPointIndex + abs(gearShift) < wholeHomeFullData.lastIndex)
                                        focalPointIndex += abs(gearShift)
                                }
                                onFocalIndexChangeListener.onPanIndexChanged(focalPointIndex)
                            }
                            touchedBarIndex = index
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Releasing beyond the current minute of today animates back to now and consumes
                // the event; any other release is left unhandled.
                return if (isToday && focalPointIndex > minuteOfDay()) {
                    panToMinuteOfDay()
                    true
                } else {
                    false
                }
            }
            else -> {
                return false
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Touch bars are rebuilt first so they match the current dataInScopeSize and chartRect
        // before any move event is handled.
        setTouchBarWidth()

        // Nothing is drawn until data exists. The call order sets the layering: grid and labels
        // under the fill, the pointer and value box over it, and the TOU strip last.
        if (wholeHomeFullData.isNotEmpty()) {
            drawGridLines(canvas)
            drawYAxis(canvas)
            drawData(canvas)

            when {
                // The focal point is found by indexing the full overlay list at focalPointIndex
                // and locating that object in the scoped window with indexOf; the same scoped
                // index places the pointer.
                enableAlwaysOnFilter -> {
                    /**
                     * Draw Filter Lines
                     */
                    drawSecondaryData(canvas, alwaysOnScoped)

                    /**
                     * Always on value at the focal point
                     */
                    alwaysOnScoped[alwaysOnScoped.indexOf(alwaysOnFullDataList[focalPointIndex])].let {


                        /**
                         * Draw pointer
                         */
                        drawDataPointer(
                            alwaysOnScoped.indexOf(
                                alwaysOnFullDataList[focalPointIndex]
                            ), canvas,
                            it
                        )

                        /**
                         * Draw Value
                         */
                        drawDataValue(canvas, it)
                    }

                    // The always-on total sums the overlay window, whereas the secondary mode
                    // below sums the whole-home window.
                    drawTotalValueSummary(canvas, alwaysOnScoped)
                }
                showSecondaryData -> {
                    drawSecondaryData(canvas, secondaryDataScoped)

                    /**
                     * Secondary value at the focal point
                     */
                    secondaryDataScoped[secondaryDataScoped.indexOf(
                        secondaryDataFullDataList[focalPointIndex]
                    )].let {
                        /**
                         * Draw pointer
                         */

                        drawDataPointer(
                            secondaryDataScoped.indexOf(
                                secondaryDataFullDataList[focalPointIndex]
                            ), canvas,
                            it
                        )

                        /**
                         * Draw Value
                         */
                        drawDataValue(canvas, it)
                    }

                    drawTotalValueSummary(canvas, wholeHomeDataFullScoped)
                }
                else -> { //No filters, just graph wholeHome data
                    // Without an overlay, the pointer, value box and total all use the whole-home
                    // window.
                    wholeHomeDataFullScoped[wholeHomeDataFullScoped.indexOf(wholeHomeFullData[focalPointIndex])].let {

                        /**
                         * draw dot and line
                         */
                        drawDataPointer(
                            wholeHomeDataFullScoped.indexOf(
                                wholeHomeFullData[focalPointIndex]
                            ),
                            canvas,
                            it
                        )

                        /**
                         * draw value box
                         */
                        drawDataValue(canvas, it)
                    }

                    /**
                     * Draw total value summary below dial
                     */
                    drawTotalValueSummary(canvas, wholeHomeDataFullScoped)
                }

            }

            /**
             * Draw start and end time boxes
             */
            drawStartAndEndTime(canvas)

            /**
             * Draw buttons for back or forward
             */

            drawNavigationButton(canvas)

            /**
             * Draw TOU cost line
             */
            if (touEnabled) {
                drawTouGridLine(canvas)
            }
        }
    }

    /**
     * Draw the current tou sections
     */
    private fun drawTouGridLine(canvas: Canvas) {
        // Walks the scoped points along a strip 1dp below the chart. For each point it draws a
        // segment from the previous x to this point's x, colored by the cost container that covers
        // the point's full-data index, then restarts the path there. The first segment has zero
        // length, and indexOf scans the full list once per point.
        touPath.reset()
        touPath.moveTo(
            chartRect.widthScale(0, dataInScopeSize, leftGap),
            chartRect.bottom + dpToPx(1f)
        )

        wholeHomeDataFullScoped.forEachIndexed { index, rtgData ->
            touPath.lineTo(
                chartRect.widthScale(index, dataInScopeSize, leftGap),
                chartRect.bottom + dpToPx(1f)
            )
            val scopedDataIndex = wholeHomeFullData.indexOf(rtgData)

            val costContainer =
                costContainerList.firstOrNull { costContainer ->
                    scopedDataIndex in (costContainer.rateIntervalType?.applicability?.start?.toInt() ?: 0)..(costContainer.rateIntervalType?.applicability?.end?.toInt()
                        ?: 0)
                }
            if (costContainer != null) {
                touGridLinePaint.color = Color.parseColor(costContainer.getTouColor())

                canvas.drawPath(touPath, touGridLinePaint)
                touPath.reset()
                touPath.moveTo(
                    chartRect.widthScale(index, dataInScopeSize, leftGap),
                    chartRect.bottom + dpToPx(1f)
                )
            } else {
                // With no container, the segment falls back to offPeakColor; both branches then
                // restart the path at this point's x.
                touGridLinePaint.color = offPeakColor //If no cost container grey
                canvas.drawPath(touPath, touGridLinePaint)
                touPath.reset()
                touPath.moveTo(
                    chartRect.widthScale(index, dataInScopeSize, leftGap),
                    chartRect.bottom + dpToPx(1f)
                )
            }
        }
    }

    /**
     * Draw YAxis values
     */
    private fun drawYAxis(canvas: Canvas) {
        // Labels are computed from the maximum of the full list, not the window, so they do not
        // change while panning; onDraw calls this only when data exists, so maxBy finds a point.
        val maxPoint = wholeHomeFullData.maxBy { it.value }!!
        val max = maxPoint.value
        val mid = max / 2

        // Check for cost nulls
        wholeHomeFullData.any { it.cost != null }

        // In cost mode the max point's cost goes through costString with max / 10 * costMultiplier
        // as its argument: 5000 at a rate of 0.15 gives 75.0. The mid label halves both the cost
        // and the argument.
        val topYLabel = if (showCost) maxPoint.cost.costString(
            max / 10 * costMultiplier
        ) else max.formatUsage(suffix = fuelType.unitAbbreviation, isWatts = true)
        val midYLabel =
            if (showCost) (maxPoint.cost?.div(2)).costString(
                mid / 10 * costMultiplier
            ) else mid.formatUsage(suffix = fuelType.unitAbbreviation, isWatts = true)
        // Baseline label: "$" in cost mode, "cf" when fuelType.value is not 1, and "watts"
        // otherwise.
        val bottomYLabel = if (showCost) "$" else if (fuelType.value != 1) "cf" else "watts"

        // All three labels sit 4dp right of the first scoped point: the top label just inside the
        // top edge, the mid label just above the center line, and the bottom label above the
        // bottom edge.
        yAxisPaint.getTextBounds(topYLabel, 0, topYLabel.length, yAxisRect)
        canvas.drawText(
            topYLabel,
            chartRect.widthScale(0, dataInScopeSize, leftGap) + dpToPx(4f),
            chartRect.top + dpToPx(4f) + yAxisRect.height(),
            yAxisPaint
        )

        yAxisPaint.getTextBounds(midYLabel, 0, midYLabel.length, yAxisRect)
        canvas.drawText(
            midYLabel,
            chartRect.widthScale(0, dataInScopeSize, leftGap) + dpToPx(4f),
            chartRect.top + (chartRect.height() / 2) + dpToPx(4f) - yAxisRect.height(),
            yAxisPaint
        )

        yAxisPaint.getTextBounds(bottomYLabel, 0, bottomYLabel.length, yAxisRect)
        canvas.drawText(
            bottomYLabel,
            chartRect.widthScale(
                0,
                dataInScopeSize,
                leftGap
            ) + dpToPx(4f),
            chartRect.bottom - dpToPx(4f) - yAxisRect.height(),
            yAxisPaint
        )
    }

    /**
     * Animates the focal index from its current value to the current minute of the day in 200 ms.
     * Each frame notifies the listener and then assigns focalPointIndex, which rebuilds the window
     * and redraws.
     */
    fun panToMinuteOfDay() {
        ValueAnimator.ofInt(focalPointIndex, minuteOfDay()).apply {
            duration = 200L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { value ->
                val index = value.animatedValue as Int
                onFocalIndexChangeListener.onPanIndexChanged(index)
                focalPointIndex = index
            }
            start()
        }
    }

    private fun drawSecondaryData(
        canvas: Canvas,
        scopedSecondaryList: ArrayList<RealTimeDataPoint>
    ) {
        // For today, only points at or before now are joined, and the area closes down to the
        // bottom at the last past point and back at the earliest timestamp; no area is drawn when
        // no point is past yet. Other days close at the last and first points. The list must not
        // be empty, because element 0 is read.
        secondaryDataPath.reset()
        secondaryDataPaint.shader = LinearGradient(
            0f,
            chartRect.top,
            0f,
            chartRect.bottom,
            intArrayOf(
                secondaryDataTopGradient,
                secondaryDataBottomGradient
            ),
            null,
            Shader.TileMode.CLAMP
        )
        secondaryDataPaint.style = Paint.Style.FILL_AND_STROKE
        secondaryDataPaint.alpha = 100

        secondaryDataPath.moveTo(
            chartRect.widthScale(
                0,
                dataInScopeSize,
                leftGap
            ), heightScale(chartRect, scopedSecondaryList[0])
        )
        scopedSecondaryList.forEachIndexed { index, point ->
            if (isToday) {
                if (point.timestamp <= DateTime.now().millis) {
                    secondaryDataPath.lineTo(
                        chartRect.widthScale(index, dataInScopeSize, leftGap),
                        heightScale(chartRect, point)
                    )
                    indexLastRealTimeDataPoint = index
                }
            } else {
                secondaryDataPath.lineTo(
                    chartRect.widthScale(index, dataInScopeSize, leftGap),
                    heightScale(chartRect, point)
                )
            }

        }

        if (isToday) {
            if (scopedSecondaryList.firstOrNull { it.timestamp <= DateTime.now().millis } != null) {
                secondaryDataPath.lineTo(
                    chartRect.widthScale(
                        indexLastRealTimeDataPoint,
                        dataInScopeSize,
                        leftGap
                    ),
                    chartRect.bottom
                )
                secondaryDataPath.lineTo(
                    chartRect.widthScale(
                        scopedSecondaryList.indexOf(scopedSecondaryList.minBy { it.timestamp }),
                        dataInScopeSize,
                        leftGap
                    ),
                    chartRect.bottom
                )
                secondaryDataPath.close()

                canvas.drawPath(secondaryDataPath, secondaryDataPaint)

            }
        } else {
            secondaryDataPath.lineTo(
                chartRect.widthScale(
                    scopedSecondaryList.indexOf(scopedSecondaryList.last()),
                    dataInScopeSize,
                    leftGap
                ),
                chartRect.bottom
            )
            secondaryDataPath.lineTo(
                chartRect.widthScale(
                    scopedSecondaryList.indexOf(scopedSecondaryList.first()),
                    dataInScopeSize,
                    leftGap
                ),
                chartRect.bottom
            )
            secondaryDataPath.close()

            canvas.drawPath(secondaryDataPath, secondaryDataPaint)
        }

        //Draw solid line
        secondaryDataPath.reset()

        // The second pass reuses the path and paint as a full-opacity stroke over the same points,
        // so the outline sits on top of the fill.
        secondaryDataPaint.style = Paint.Style.STROKE
        secondaryDataPaint.alpha = 255
        secondaryDataPath.moveTo(
            chartRect.widthScale(0, dataInScopeSize, leftGap),
            heightScale(chartRect, scopedSecondaryList[0])
        )
        scopedSecondaryList.forEachIndexed { index, point ->
            if (isToday) {
                if (point.timestamp <= DateTime.now().millis) {
                    secondaryDataPath.lineTo(
                        chartRect.widthScale(index, dataInScopeSize, leftGap),
                        heightScale(chartRect, point)
                    )
                    indexLastRealTimeDataPoint = index
                }
            } else {
                secondaryDataPath.lineTo(
                    chartRect.widthScale(index, dataInScopeSize, leftGap),
                    heightScale(chartRect, point)
                )
            }
        }
        canvas.drawPath(secondaryDataPath, secondaryDataPaint)
    }

    /**
     * Draws only when the scoped window holds both past and future points. The ring is centered on
     * the last point before now. Its radius is dpToPx(16) times the multiplier: 12 at an outer
     * multiplier of 0.75, up to 8 for the middle ring, 4 for the center.
     */
    private fun drawPulseCircle(ringMultiplier: Float, ringColor: Int, canvas: Canvas) {
        /**
         * draw Center dot and set color
         */
        if (wholeHomeDataFullScoped.any { realTimeData -> realTimeData.timestamp > DateTime.now().millis }) {
            // A past point exists here, so the indexOfLast below always finds one and pulseIndex
            // is never -1.
            if (wholeHomeDataFullScoped.any { realTimeData -> realTimeData.timestamp < DateTime.now().millis }) {
                val pulseIndex =
                    wholeHomeDataFullScoped.indexOfLast { realTimeData -> realTimeData.timestamp < DateTime.now().millis }

                val centerDialX = chartRect.widthScale(
                    pulseIndex,
                    dataInScopeSize,
                    leftGap
                )
                val centerDialY = heightScale(
                    chartRect,
                    wholeHomeDataFullScoped[pulseIndex]
                )

                val pulseOuterCircleRadius =
                    (dpToPx(16.0f) * ringMultiplier)

                dialPulsePaint.color = ringColor
                canvas.drawCircle(
                    centerDialX,
                    centerDialY,
                    pulseOuterCircleRadius,
                    dialPulsePaint
                )
            }
        }
    }

    private fun drawTotalValueSummary(
        canvas: Canvas,
        list: ArrayList<RealTimeDataPoint>
    ) {
        // Writes a "Total usage|cost start-end: value" line centered at the bottom of the canvas
        // for the given window; first() and last() require a non-empty list.
        val startingPoint = list.first()
        val endingPoint = list.last()

        val startingTime = timeFormatter.format(startingPoint.timestamp)
        // The end label reads "Now" when the window runs past the current time.
        val endingTime = if (endingPoint.timestamp > DateTime.now().millis) {
            "Now"
        } else {
            timeFormatter.format(endingPoint.timestamp)
        }
        // Summed values are divided by 60000: 60 points of 1000 each sum to 60000 and give 1.0.
        val totalUsage =
            list.sumByDouble { datum -> datum.value }.div(60000.0)
        val hasCosts = list.any { it.cost != null }

        // In cost mode, stored point costs are summed, with missing costs counted as 0, whenever
        // any point has one, and the summed values go to costString; otherwise totalUsage is
        // priced at costMultiplier. In usage mode, totalUsage is formatted with the fuel's unit.
        val totalSpendingValueString =
            if (showCost) if (hasCosts) list.sumByDouble { it.cost ?: 0.0 }.costString(
                list.sumByDouble { it.value }
            ) else (totalUsage * costMultiplier).costString(
                0.0
            ) else totalUsage.formatUsage(
                suffix = fuelType.unitAbbreviation
            )
        val resultSummaryPrefix =
            "Total ${if (showCost) "cost" else "usage"} $startingTime-$endingTime: "

        // This rewrites the rect that onMeasure reads, so the reserved bottom space follows the
        // prefix drawn last.
        totalSpendingValuePrefixTextPaint.getTextBounds(
            resultSummaryPrefix,
            0,
            resultSummaryPrefix.length,
            totalSpendingValueContainerRect
        )
        totalSpendingValuePrefixTextPaint.getTextBounds(
            resultSummaryPrefix, 0, resultSummaryPrefix.length,
            totalSpendingValueContainerRect
        )

        totalSpendingValueTextPaint.getTextBounds(
            totalSpendingValueString,
            0,
            totalSpendingValueString.length,
            totalSpendingValueRect
        )
        // The prefix starts half of both widths left of center and ends at center + prefixHalf -
        // valueHalf; the value starts 4dp after that, so the pair stays centered on one baseline.
        canvas.drawText(
            resultSummaryPrefix,
            canvas.clipBounds.centerX() - totalSpendingValueContainerRect.halfWidth() - totalSpendingValueRect.halfWidth(),
            canvas.clipBounds.bottom - totalSpendingValueContainerRect.halfHeight() - (totalSpendingValueVerticalContainerPadding / 2),
            totalSpendingValuePrefixTextPaint
        )

        canvas.drawText(
            totalSpendingValueString,
            canvas.clipBounds.centerX() - totalSpendingValueRect.halfWidth() + totalSpendingValueContainerRect.halfWidth() + dpToPx(4f),
            canvas.clipBounds.bottom - totalSpendingValueContainerRect.halfHeight() - (totalSpendingValueVerticalContainerPadding / 2),
            totalSpendingValueTextPaint
        )
    }

    private fun drawStartAndEndTime(canvas: Canvas) {
        // Two boxes at the top corners show the first and last scoped times, each sized to its
        // text plus 8dp padding per side and set 16dp in from the chart edge, with the text
        // centered inside.
        wholeHomeDataFullScoped.first().also { rtgData: RealTimeDataPoint ->
            val startDataTime =
                timeFormatter.format(Date(rtgData.timestamp))

            dataTimeTextPaint.getTextBounds(
                startDataTime, 0,
                startDataTime.length,
                startingTimeRect
            )
            val startingTimeContainerRectWidth =
                startingTimeRect.width().toFloat() + (startingTimeContainerPadding * 2)
            val startingTimeContainerRectHeight =
                startingTimeRect.height().toFloat() + (startingTimeContainerPadding * 2)

            startingTimeContainerRect.set(
                chartRect.left + dpToPx(16f),
                0f,
                chartRect.left + startingTimeContainerRectWidth + dpToPx(16f),
                startingTimeContainerRectHeight
            )

            //Draw starting time
            canvas.drawRoundRect(
                startingTimeContainerRect,
                8f,
                8f,
                startingTimeContainerPaint
            )
            canvas.drawText(
                startDataTime,
                startingTimeContainerRect.centerX() - startingTimeRect.halfWidth(),
                startingTimeContainerRect.centerY() + startingTimeRect.halfHeight(),
                startingTimeTextPaint
            )
        }

        // The end box reads "Future" when the window's last point is after now.
        wholeHomeDataFullScoped.last().also { rtgData: RealTimeDataPoint ->
            val endingDataTime = if (rtgData.timestamp > DateTime.now().millis)
                "Future" else
                timeFormatter.format(Date(rtgData.timestamp))

            endingTimeTextPaint.getTextBounds(
                endingDataTime, 0,
                endingDataTime.length, endingTimeRect
            )
            val endingTimeContainerRectWidth =
                endingTimeRect.width().toFloat() + (endingTimeContainerPadding * 2)
            val endingTimeContainerRectHeight =
                endingTimeRect.height().toFloat() + (endingTimeContainerPadding * 2)


            endingTimeContainerRect.set(
                chartRect.right - dpToPx(16f),
                0f,
                chartRect.right - endingTimeContainerRectWidth - dpToPx(16f),
                endingTimeContainerRectHeight
            )

            //Draw ending time
            canvas.drawRoundRect(
                endingTimeContainerRect,
                rectCornerRadius,
                rectCornerRadius,
                endingTimeContainerPaint
            )
            canvas.drawText(
                endingDataTime,
                endingTimeContainerRect.centerX() - endingTimeRect.halfWidth(),
                endingTimeContainerRect.centerY() + endingTimeRect.halfHeight(),
                endingTimeTextPaint
            )
        }
    }

    private fun setTouchBarWidth() {
        // Splits chartRect into dataInScopeSize + 1 bars, each width / dataInScopeSize wide, from
        // a third of the way down to the view bottom; 1080 px over 174 gives about 6.2 px per bar.
        // leftGap is ignored, so bars follow screen positions, not data points.
        touchBarList.clear()

        if (dataInScopeSize >= 0) {
            for (i in 0..dataInScopeSize) {
                touchBarList.add(
                    RectF(
                        chartRect.widthScale(
                            i,
                            dataInScopeSize
                        ),
                        measuredHeight * .33f,
                        chartRect.widthScale(i, dataInScopeSize) + (chartRect.width() / dataInScopeSize),
                        measuredHeight.toFloat()
                    )
                )
            }
        }
    }

    private fun drawGridLines(canvas: Canvas) {
        // The horizontal lines at top, center and bottom span only from the first to the last
        // scoped point, leaving any gaps blank; a vertical line is added at each scoped point
        // whose full-data index is a multiple of 30.
        gridPath.reset()
        if (wholeHomeDataFullScoped.isNotEmpty()) {
            gridPath.moveTo(
                chartRect.widthScale(0, dataInScopeSize, leftGap),
                chartRect.top
            )
            gridPath.lineTo(
                chartRect.widthScale(
                    wholeHomeDataFullScoped.lastIndex,
                    dataInScopeSize,
                    leftGap
                ),
                chartRect.top
            )
            canvas.drawPath(gridPath, gridLinePaint)

            gridPath.reset()

            gridPath.moveTo(
                chartRect.widthScale(0, dataInScopeSize, leftGap),
                chartRect.centerY()
            )
            gridPath.lineTo(
                chartRect.widthScale(
                    wholeHomeDataFullScoped.lastIndex,
                    dataInScopeSize,
                    leftGap
                ),
                chartRect.centerY()
            )
            canvas.drawPath(gridPath, gridLinePaint)

            gridPath.reset()

            gridPath.moveTo(
                chartRect.widthScale(0, dataInScopeSize, leftGap),
                chartRect.bottom
            )
            gridPath.lineTo(
                chartRect.widthScale(
                    wholeHomeDataFullScoped.lastIndex,
                    dataInScopeSize, leftGap
                ), chartRect.bottom
            )
            canvas.drawPath(gridPath, gridLinePaint)
            gridPath.reset()

            wholeHomeDataFullScoped.forEachIndexed { index, rtgData ->
                if (wholeHomeFullData.indexOf(rtgData) % 30 == 0) {

                    gridPath.moveTo(
                        chartRect.widthScale(index, dataInScopeSize, leftGap),
                        chartRect.top
                    )
                    gridPath.lineTo(
                        chartRect.widthScale(
                            index,
                            dataInScopeSize,
                            leftGap
                        ), chartRect.bottom
                    )
                    canvas.drawPath(gridPath, gridLinePaint)
                    gridPath.reset()
                }
            }
        }
    }

    private fun drawNavigationButton(canvas: Canvas) {
        // Once a gap exceeds a quarter of the chart width, its cue fades in with alpha (fraction -
        // 0.25) * 2, so 0.4 gives 0.3 and 0.75 gives full opacity. The left gap is checked first,
        // and the flags set here gate the taps in onTouch.
        if (leftGap / chartRect.width() > 0.25f) {
            enableBackNavigation = true
            enableForwardNavigation = false
            val alpha = ((leftGap / chartRect.width()) - 0.25f) * 2f
            showBackNavigationButton(canvas, alpha)
        } else if (rightGap / chartRect.width() > 0.25f) {
            enableBackNavigation = false
            enableForwardNavigation = true
            val alpha = ((rightGap / chartRect.width()) - 0.25f) * 2f
            showForwardNavigationButton(canvas, alpha)
        } else {
            enableBackNavigation = false
            enableForwardNavigation = false
        }
    }

    /**
     * Draws "Previous Day" 80 px from the left at the chart's vertical center; 12 is the label's
     * length.
     */
    private fun showBackNavigationButton(
        canvas: Canvas,
        alpha: Float
    ) {
        backNavTextPaint.alpha = alphaInt(alpha)
        backNavTextPaint.getTextBounds(
            "Previous Day", 0,
            12, backNavTextRect
        )
        canvas.drawText("Previous Day", 80f, chartRect.centerY(), backNavTextPaint)
    }

    /**
     * Draws "Next Day" right-aligned 80 px inside the chart's right edge, using its measured
     * width; 8 is the label's length.
     */
    private fun showForwardNavigationButton(
        canvas: Canvas,
        alpha: Float
    ) {
        backNavTextPaint.alpha = alphaInt(alpha)
        backNavTextPaint.getTextBounds(
            "Next Day", 0,
            8, backNavTextRect
        )
        canvas.drawText(
            "Next Day",
            (chartRect.right - (backNavTextRect.width() + 80f)),
            chartRect.centerY(), backNavTextPaint
        )
    }

    /**
     * Draws the whole-home series in layers: a gradient area, a solid outline with end markers,
     * then solar segments. For today both the area and the outline stop at the last point at or
     * before now, and pulse rings are added when the window also reaches into the future.
     */
    private fun drawData(canvas: Canvas) {
        wholeHomeDataPath.reset()
        dataHighlightPath.reset()
        endIndicator.reset()
        Path().reset()

        wholeHomeDataPaint.style = Paint.Style.FILL_AND_STROKE
        wholeHomeDataPaint.alpha = 100
        wholeHomeDataPath.moveTo(
            chartRect.widthScale(0, dataInScopeSize, leftGap),
            heightScale(chartRect, wholeHomeDataFullScoped[0])
        )

        wholeHomeDataPaint.shader = LinearGradient(
            0f,
            chartRect.top,
            0f,
            chartRect.bottom,
            getGradientList(),
            null,
            Shader.TileMode.CLAMP
        )
        wholeHomeDataFullScoped.forEachIndexed { index, rtgData ->
            if (isToday) {
                if (rtgData.timestamp <= DateTime.now().millis) {
                    wholeHomeDataPath.lineTo(
                        chartRect.widthScale(
                            index,
                            dataInScopeSize,
                            leftGap
                        ), heightScale(chartRect, rtgData)
                    )
                    indexLastRealTimeDataPoint = index
                }
            } else {
                wholeHomeDataPath.lineTo(
                    chartRect.widthScale(
                        index,
                        dataInScopeSize,
                        leftGap
                    ), heightScale(chartRect, rtgData)
                )
            }
        }
        if (isToday) {
            // The area closes at the last past point and at the earliest scoped timestamp, and it
            // is skipped when no scoped point is past yet.
            if (wholeHomeDataFullScoped.firstOrNull { it.timestamp <= DateTime.now().millis } != null) {
                wholeHomeDataPath.lineTo(
                    chartRect.widthScale(
                        indexLastRealTimeDataPoint,
                        dataInScopeSize,
                        leftGap
                    ), chartRect.bottom
                )
                wholeHomeDataPath.lineTo(
                    chartRect.widthScale(
                        wholeHomeDataFullScoped.indexOf(
                            wholeHomeDataFullScoped.minBy {
                                it.timestamp
                            }
                        ),
                        dataInScopeSize, leftGap
                    ), chartRect.bottom
                )
                wholeHomeDataPath.close()
                canvas.drawPath(wholeHomeDataPath, wholeHomeDataPaint)

                // Draw pulse circles
                if (wholeHomeDataFullScoped.any { realTimeData -> realTimeData.timestamp > DateTime.now().millis }) {
                    drawPulseCircle(pulseOuterRingMultiplier, colorPulseOuter, canvas)
                    drawPulseCircle(pulseMiddleRingMultiplier, colorPulseMiddle, canvas)
                    drawPulseCircle(pulseCenterRingMultiplier, colorPulseCenter, canvas)
                }
            }
        } else {
            wholeHomeDataPath.lineTo(
                chartRect.widthScale(
                    wholeHomeDataFullScoped.indexOf(wholeHomeDataFullScoped.last()),
                    dataInScopeSize, leftGap
                ), chartRect.bottom
            )
            wholeHomeDataPath.lineTo(
                chartRect.widthScale(
                    wholeHomeDataFullScoped.indexOf(wholeHomeDataFullScoped.first()),
                    dataInScopeSize, leftGap
                ), chartRect.bottom
            )
            wholeHomeDataPath.close()

            canvas.drawPath(wholeHomeDataPath, wholeHomeDataPaint)
        }
        //Draw solid line
        wholeHomeDataPath.reset()

        wholeHomeDataPaint.style = Paint.Style.STROKE
        wholeHomeDataPaint.alpha = 255
        wholeHomeDataPath.moveTo(
            chartRect.widthScale(0, dataInScopeSize, leftGap),
            heightScale(chartRect, wholeHomeDataFullScoped[0])
        )
        wholeHomeDataFullScoped.forEachIndexed { index, rtgData ->
            if (isToday) {
                if (rtgData.timestamp <= DateTime.now().millis) {
                    wholeHomeDataPath.lineTo(
                        chartRect.widthScale(
                            index,
                            dataInScopeSize,
                            leftGap
                        ), heightScale(chartRect, rtgData)
                    )
                    indexLastRealTimeDataPoint = index
                }
            } else {
                wholeHomeDataPath.lineTo(
                    chartRect.widthScale(
                        index,
                        dataInScopeSize,
                        leftGap
                    ), heightScale(chartRect, rtgData)
                )
            }
            // Vertical markers appear at the first and last full-data index when they are in the
            // window. endIndicator is not reset between the two calls, so the second draw strokes
            // both lines.
            when (wholeHomeFullData.indexOf(rtgData)) {
                0 -> drawEndIndicator(index, canvas)
                wholeHomeFullData.lastIndex -> drawEndIndicator(index, canvas)
            }
        }

        canvas.drawPath(wholeHomeDataPath, wholeHomeDataPaint)

        // Only without an overlay: each negative point that has a following point gets a shape
        // from its value to the next value and down to the chart bottom, filled and then outlined
        // along its top edge. clipPath confines both draws to that shape, and save and restore
        // drop the clip before the next point.
        if (!enableAlwaysOnFilter && !showSecondaryData) {
            /**
             * Solar (negative) values
             */
            wholeHomeDataFullScoped.forEachIndexed { index, rtgData ->
                if (rtgData.value < 0) {
                    solarDataPaint.style = Paint.Style.FILL

                    val solarFillPath = Path()

                    if ((index + 1) <= wholeHomeDataFullScoped.lastIndex) {
                        canvas.save()
                        solarFillPath.moveTo(
                            chartRect.widthScale(
                                index,
                                dataInScopeSize,
                                leftGap
                            ),
                            heightScale(chartRect, rtgData)
                        )
                        solarFillPath.lineTo(
                            chartRect.widthScale(
                                index + 1,
                                dataInScopeSize,
                                leftGap
                            ),
                            heightScale(chartRect, wholeHomeDataFullScoped[index + 1])
                        )
                        solarFillPath.lineTo(
                            chartRect.widthScale(
                                index + 1,
                                dataInScopeSize, leftGap
                            ), chartRect.bottom
                        )
                        solarFillPath.lineTo(
                            chartRect.widthScale(
                                index,
                                dataInScopeSize, leftGap
                            ), chartRect.bottom
                        )
                        solarFillPath.close()

                        canvas.clipPath(solarFillPath)
                        canvas.drawPath(solarFillPath, solarDataPaint)

                        solarFillPath.reset()

                        solarFillPath.moveTo(
                            chartRect.widthScale(
                                index,
                                dataInScopeSize,
                                leftGap
                            ),
                            heightScale(chartRect, rtgData)
                        )
                        solarFillPath.lineTo(
                            chartRect.widthScale(
                                index + 1,
                                dataInScopeSize,
                                leftGap
                            ),
                            heightScale(chartRect, wholeHomeDataFullScoped[index + 1])
                        )

                        solarDataPaint.style = Paint.Style.STROKE
                        canvas.drawPath(solarFillPath, solarDataPaint)
                        canvas.restore()
                    }
                }
            }
        }
    }

    private fun getGradientList(): IntArray {
        // The whole-home fill becomes flat while an overlay is active, so the overlay gradient
        // stands out.
        return if (!enableAlwaysOnFilter && !showSecondaryData) {
            gradientColorList
        } else {
            disabledWholeHomeGradientColorList
        }
    }

    private fun drawDataValue(
        canvas: Canvas,
        realTimeDataPoint: RealTimeDataPoint
    ) {
        // Draws the focal value box centered at the top: the time on the first line, the value and
        // (when shown and not in the future) the cost on the second, plus an indicator dot when an
        // overlay is active.
        val rtgDataTime =
            timeFormatter.format(realTimeDataPoint.timestamp)

        // Cost is hidden for future data points
        val futureDataCondition = isToday && focalPointIndex > minuteOfDay()

        dataTimeTextPaint.getTextBounds(
            rtgDataTime, 0, rtgDataTime.length,
            dataTimeRect
        )
        // Cost is value / 10 times the TOU unitCost when TOU is on and a container matched, else
        // costMultiplier: 2000 at 0.2 gives 40.0.
        val costValue = realTimeDataPoint.run {

            if(touEnabled){
                (value.div(10)).times(applicableCostContainer?.rateIntervalType?.unitCost ?: costMultiplier)
            }else {
                (value.div(10)).times(costMultiplier)
            }
        }
        val costValueString = costValue.formatSpendingPerHour()
        val dataValueString =
            realTimeDataPoint.value.formatUsage(
                suffix = fuelType.unitAbbreviation,
                isWatts = true
            )
        val costValueCheckedString = if (futureDataCondition || !showCost) "" else costValueString

        dataValueTextPaint.getTextBounds(
            dataValueString, 0, dataValueString.length,
            dataValueRect
        )

        costValueTextPaint.getTextBounds(
            costValueCheckedString, 0, costValueCheckedString.length,
            costValueRect
        )

        // The width is the wider of value-plus-cost and the time, plus three paddings with a cost
        // or two without, plus room for the indicator dot and two more paddings when an overlay is
        // active.
        val dataValueContainerRectWidth = (max(
            (dataValueRect.width() + if (showCost && !futureDataCondition) costValueRect.width() else 0),
            dataTimeRect.width()
        )).toFloat() + dataValueContainerHorizontalPadding * (if (showCost && !futureDataCondition) 3 else 2) +
                (if (enableAlwaysOnFilter || showSecondaryData) {
                    ((filterIndicatorWidth) + (dataValueContainerHorizontalPadding * 2))
                } else {
                    0f
                })

        val dataValueContainerRectHeight =
            dataTimeRect.height().toFloat() + dataValueRect.height() + (dataValueContainerVerticalPadding * 2) + dataValueContainerSpacing

        dataValueContainerRect.set(
            canvas.clipBounds.centerX().toFloat() - (dataValueContainerRectWidth / 2),
            0f,
            canvas.clipBounds.centerX() + (dataValueContainerRectWidth) / 2,
            dataValueContainerRectHeight
        )
        canvas.drawRoundRect(
            dataValueContainerRect,
            rectCornerRadius,
            rectCornerRadius,
            dataValueContainerPaint
        )
        canvas.drawText(
            rtgDataTime,
            dataValueContainerRect.centerX() - dataTimeRect.halfWidth() + if (enableAlwaysOnFilter || showSecondaryData) {
                filterIndicatorWidth
            } else {
                0f
            },
            dataValueContainerRect.centerY() - dataTimeRect.halfHeight(),
            dataTimeTextPaint
        )
        canvas.drawText(
            dataValueString,
            dataValueContainerRect.centerX() - costValueRect.halfWidth() - dataValueRect.halfWidth() - if (showCost) {
                (dataValueContainerHorizontalPadding / 2)
            } else {
                (if (enableAlwaysOnFilter || showSecondaryData) filterIndicatorWidth else 0f) + 0f
            },
            dataValueContainerRect.bottom - dataValueContainerVerticalPadding,
            dataValueTextPaint
        )
        if (showCost && !futureDataCondition) {
            canvas.drawText(
                costValueCheckedString,
                dataValueContainerRect.centerX() + dataValueContainerHorizontalPadding + if (enableAlwaysOnFilter || showSecondaryData) {
                    filterIndicatorWidth
                } else {
                    0f
                },
                dataValueContainerRect.bottom - dataValueContainerVerticalPadding,
                costValueTextPaint
            )
        }
        // The dot's radius is filterIndicatorWidth, and its center sits one radius plus one
        // padding in from the box's left edge, vertically centered.
        if (enableAlwaysOnFilter) {
            canvas.drawCircle(
                dataValueContainerRect.left + dataValueContainerHorizontalPadding + filterIndicatorWidth,
                dataValueContainerRect.centerY(),
                filterIndicatorWidth,
                alwaysOnPaint
            )
        } else if (showSecondaryData) {
            canvas.drawCircle(
                dataValueContainerRect.left + dataValueContainerHorizontalPadding + filterIndicatorWidth,
                dataValueContainerRect.centerY(),
                filterIndicatorWidth,
                hvacPaint
            )
        }

    }

    /**
     * Adds a full-height vertical line at the scoped index to endIndicator and strokes the whole
     * path.
     */
    private fun drawEndIndicator(
        index: Int,
        canvas: Canvas
    ) {
        endIndicator.moveTo(
            chartRect.widthScale(
                index,
                dataInScopeSize, leftGap
            ), chartRect.top
        )
        endIndicator.lineTo(
            chartRect.widthScale(
                index,
                dataInScopeSize,
                leftGap
            ), chartRect.bottom
        )
        canvas.drawPath(endIndicator, endIndicatorPaint)
    }

    /**
     * Draws a line from the chart bottom up to the point, a half-opacity halo and a solid dot,
     * using the same x and y mapping as the area.
     */
    private fun drawDataPointer(
        index: Int,
        canvas: Canvas,
        rtgData: RealTimeDataPoint
    ) {
        dataHighlightPath.reset()
        dataHighlightPath.moveTo(
            chartRect.widthScale(
                index, dataInScopeSize,
                leftGap
            ), chartRect.bottom
        )
        dataHighlightPath.lineTo(
            chartRect.widthScale(
                index, dataInScopeSize,
                leftGap
            ), heightScale(chartRect, rtgData)
        )
        canvas.drawPath(dataHighlightPath, dataHighlightPathPaint)
        canvas.drawCircle(
            chartRect.widthScale(
                index,
                dataInScopeSize,
                leftGap
            ), heightScale(chartRect, rtgData),
            dataHighlightOuterCircleRadius, dataHighlightOutCirclePaint
        )
        canvas.drawCircle(
            chartRect.widthScale(
                index, dataInScopeSize,
                leftGap
            ), heightScale(chartRect, rtgData),
            dataHighlightInnerCircleRadius, dataHighlightInnerCirclePaint
        )

    }
}
