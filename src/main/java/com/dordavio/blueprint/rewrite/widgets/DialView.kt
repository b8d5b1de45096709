/*
 * Draws a square, rotatable circular dial of per-index usage lines that radiate from an inner
 * circle. Around them it draws time-of-use wedges, guide lines, ring time labels, an optional
 * secondary data set, a weather overlay, and a centre circle showing either the selected value or
 * the real-time value. Callers push data through setBrainStemData, showFilterBrainStem,
 * receiveHeartBeat and the public properties, whose setters mostly call invalidate so that onDraw
 * repaints. A touch drag sets rotation relative to the down point; the ticker angle derived from
 * rotation is mapped back to a data index, which is reported to onFocalIndexChangeListener and
 * picks the centre text. Value animators drive the data morph, the pulse rings, the gauge arcs and
 * the weather reveal by writing properties on each frame.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.graphics.Color
import android.graphics.Point
import androidx.core.graphics.ColorUtils
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import org.joda.time.DateTime
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.content.res.ResourcesCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.dordavio.blueprint.R
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.extensions.angleForProgress
import com.dordavio.blueprint.rewrite.round
import com.dordavio.blueprint.rewrite.core.formatDate
import com.dordavio.blueprint.rewrite.core.minuteOfDay
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.roundToClosest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventTag
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.ui.getTouColor
import com.dordavio.blueprint.rewrite.mvi.weather.domain.HourlyWeather
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import com.dordavio.blueprint.rewrite.mvi.weather.domain.formatWeatherValue
import com.dordavio.blueprint.rewrite.mvi.weather.domain.tempUnit
import com.dordavio.blueprint.rewrite.usage.convertSpendingValueToUsageValue
import com.dordavio.blueprint.rewrite.usage.getCurrencySymbol
import com.dordavio.blueprint.rewrite.usage.kWhToDollars
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.stats.StatTracker
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Event names sent to StatTracker on touch-down: dial_magnified for a pan start and
 * dial_magnified_tap for a tap inside the centre square.
 */
const val dial_magnified = "dial_magnified"
/**
 * Upper bound passed to angleForProgress when a real-time reading is turned into the gauge's
 * coloured sweep.
 */
const val gaugeMax = 12800.0
const val dial_magnified_tap = "dial_magnified_tap"
/**
 * drawHistoricalWeatherLabel compares its label against highWeatherLabel to decide whether the row
 * goes above or below the centre.
 */
const val lowWeatherLabel = "Low"
const val highWeatherLabel = "High"
const val weatherMissingMessage = "Weather data is missing for this day"

/**
 * atan2 gives a value in [-180, 180] degrees, and adding 180 moves it to [0, 360]. With pointA as
 * the touch and pointB as the centre, a touch directly below the centre gives 90 and one directly
 * right of it gives 360.
 */
fun getAngleBetweenTwoPoints(pointA: Point, pointB: Point): Double {
    return Math.toDegrees(Math.atan2((pointB.y - pointA.y).toDouble(), (pointB.x - pointA.x).toDouble()))
        .plus(Math.toDegrees(Math.PI))
}

/**
 * Builds a zero-usage DomainUsage that starts at the given time (by default the start of today),
 * with an empty thing bound to the app's site id.
 */
private fun stubDomainUsage(startTime: DateTime = DateTime.now().withTimeAtStartOfDay()) =
    DomainUsage(
        startTime = startTime.toUsageDateFormat(),
        totalUnit = 0.0,
        thing = DomainThing(
            siteId = DordavioApp.siteId,
            id = "",
            type = "",
            name = "",
            idx = "",
            updatedNm = "",
            createdNm = ""
        )
    )

/**
 * Shifts the angle by 90 before bucketing, so 0.0 becomes 90 (BOTTOM_RIGHT) and -90.0 becomes 0
 * (TOP_RIGHT). Inputs below -90 leave a negative remainder that matches no range, so they fall
 * through to TOP_LEFT.
 */
fun Double.toQuadrant(): Quadrant {
    val index = ((this + 90).toInt() % 360).toFloat()
    return when {
        index >= 0 && index < 90 -> Quadrant.TOP_RIGHT
        index >= 90 && index < 180 -> Quadrant.BOTTOM_RIGHT
        index >= 180 && index < 270 -> Quadrant.BOTTOM_LEFT
        else -> Quadrant.TOP_LEFT
    }
}

/**
 * Builds a drawable name that is looked up with getIdentifier, for example "clear-day" becomes
 * "weather_icon_clear_day".
 */
fun String.getWeatherDrawableResourceName() = "weather_icon_${this.replace("-", "_")}"
/**
 * Blends the colour toward black by the ratio: 0.45 moves it 45% of the way to black, and 0 leaves
 * it unchanged.
 */
fun Int.darken(ratio: Float): Int {
    return ColorUtils.blendARGB(this, Color.BLACK, ratio)
}

class DialView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Pattern passed to formatDate for the ticker's start-time label in the centre circle.
     */
    private val timeFormat = "h:mm a"

    private val graphicMedium = ResourcesCompat.getFont(context, R.font.graphik_medium_app)
    private val graphicRegular = ResourcesCompat.getFont(context, R.font.graphik_regular_app)

    /**
     * The label paint (medium weight) and the value paint (regular weight) are used together by
     * drawHistoricalWeatherLabel for the High/Low rows on past days.
     */
    private val pastWeatherLabelTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(16f)
        isAntiAlias = true
        color = color(context, R.color.darkTextPrimary)
        typeface = graphicMedium
    }
    private val pastWeatherLabelRect = Rect()
    private val pastWeatherValueTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(16f)
        isAntiAlias = true
        color = color(context, R.color.darkTextPrimary)
        typeface = graphicRegular
    }
    private val pastWeatherValueRect = Rect()

    /**
     * Set by drawUsageCenterCircle on every connected-or-error frame. drawPulseCircle,
     * drawInnerCircleContents and drawProgressBar read it afterwards in the same pass, so it must
     * be set before them.
     */
    private val dialStateIconRect = RectF()
    /**
     * These are half sizes, because wholeHomeIconRect extends this far on each side of its anchor,
     * so the icon is 12 by 9 dp.
     */
    private val wholeHomeIconRectWidth = dpToPx(6f)
    private val wholeHomeIconRectHeight = dpToPx(4.5f)
    private val wholeHomeIconRectOffCenterMargin = dpToPx(8f)
    private val wholeHomeIconRect = RectF()
    private val dialStateIconDimension = dpToPx(16f)
    /**
     * drawUsageCenterCircle branches on this value: the error and waiting states draw a title,
     * prefix and icon or spinner, CONNECTED draws usage values, and any other state leaves the
     * centre blank.
     */
    var dialState: DialState = DialState.DIAL_STATE_MISSING
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Radii are this multiplier times the state icon's width; the centre ring stays fixed at a
     * quarter of it.
     */
    private val pulseCenterRingMultiplier = 0.25f
    private var pulseMiddleRingMultiplier = 0f
    /**
     * Set on every pulse frame. The middle ring follows at 1.3 times the outer value, capped at
     * 0.5, so an outer value of 0.3 gives 0.39 and one of 0.5 gives 0.5. Both ring colours move
     * from transparent toward their starting colours by 1.15 times the value.
     */
    private var pulseOuterRingMultiplier = 0f
        set(value) {
            animatingOut = false
            field = value
            if (!animatingOut) {
                colorPulseMiddle = interpolateColor(1.15f * value, colorPulseTransparent, colorPulseMiddleStarting)
                colorPulseOuter = interpolateColor(1.15f * value, colorPulseTransparent, colorPulseOuterStarting)
                pulseMiddleRingMultiplier = if (pulseOuterRingMultiplier * 1.3f < 0.5f) {
                    pulseOuterRingMultiplier * 1.3f
                } else 0.5f
            }
            invalidate()
        }
    /**
     * Drives the fade-out half of a pulse. It blends the current ring colours toward transparent,
     * then passes the value through pulseOuterRingMultiplier, whose setter recomputes ring sizes
     * and colours from it and repaints.
     */
    private var animateOutMultiplier = 0f
        set(value) {
            animatingOut = true
            colorPulseMiddle = interpolateColor(1.15f * value, colorPulseMiddle, colorPulseTransparent)
            colorPulseOuter = interpolateColor(1.15f * value, colorPulseOuter, colorPulseTransparent)
            pulseOuterRingMultiplier = value
        }
    private var animatingOut = false
    private var wholeHomeDrawable: Drawable = resources.getDrawable(R.drawable.ic_home, null)
    private val weatherIconRect = RectF()
    private val weatherDescriptionTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
        isAntiAlias = true
        color = color(context, R.color.darkTextPrimary)
        typeface = graphicMedium
    }
    private val weatherRevealAnimationDuration = 600L
    /**
     * showWeather(show, animate) reads this flag to skip repeat calls. Assigning it directly
     * changes what onDraw shows in the centre, but it does not move the overlay radius or the
     * paint alphas.
     */
    var showWeather = false
    private val sunRiseDrawable = resources.getDrawable(R.drawable.ic_dial_sunrise, null)
    private val sunSetDrawable = resources.getDrawable(R.drawable.ic_dial_sunset, null)
    /**
     * Each flag's angle and time text are drawn along the ring by drawRingLabels; 9 PM and 3 AM
     * are drawn separately there.
     */
    private val ringFlags = arrayListOf(RingFlag.PM_3, RingFlag.PM_6, RingFlag.AM_6, RingFlag.AM_9)
    /**
     * Reset in every onDraw to sit inset by half the rim width, so arc-based text and icons run
     * along the rim's middle.
     */
    private var ringOval = RectF()
    private val ringFlagPath = Path()
    private val ringFlagTextPaint = TextPaint().apply {
        textSize = sp(10f)
        isAntiAlias = true
        color = Color.WHITE
        typeface = graphicRegular
    }
    var ringFlagTextRect = Rect()
    /**
     * toTemperatureColor picks one of these in 10-degree buckets for the weather overlay gradient.
     */
    private val colorTemp10 = context.getColor(R.color.temp10)
    private val colorTemp20 = context.getColor(R.color.temp20)
    private val colorTemp30 = context.getColor(R.color.temp30)
    private val colorTemp40 = context.getColor(R.color.temp40)
    private val colorTemp50 = context.getColor(R.color.temp50)
    private val colorTemp60 = context.getColor(R.color.temp60)
    private val colorTemp70 = context.getColor(R.color.temp70)
    private val colorTemp80 = context.getColor(R.color.temp80)
    private val colorTemp90 = context.getColor(R.color.temp90)
    private val colorTemp100 = context.getColor(R.color.temp100)
    private val colorPulseCenter = context.getColor(R.color.pulseCenter)
    private var colorPulseTransparent = context.getColor(R.color.pulseTransparent)
    /**
     * The Starting colours are the fixed targets for pulse fade-in; colorPulseMiddle and
     * colorPulseOuter hold the colour of the current frame.
     */
    private var colorPulseMiddleStarting = context.getColor(R.color.pulseMiddle)
    private var colorPulseMiddle = context.getColor(R.color.pulseMiddle)
    private var colorPulseOuterStarting = context.getColor(R.color.pulseOuter)
    private var colorPulseOuter = context.getColor(R.color.pulseOuter)
    private val dialPulsePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val gaugeGradient1 = context.getColor(R.color.gaugeGradient1)
    private val gaugeGradient2 = context.getColor(R.color.gaugeGradient2)
    private val gaugeGradient3 = context.getColor(R.color.gaugeGradient3)
    private val gaugeGradient4 = context.getColor(R.color.gaugeGradient4)
    private val gaugeGradient5 = context.getColor(R.color.gaugeGradient5)
    private val solarStart = context.getColor(R.color.solar_gradient_start)
    private val solarEnd = context.getColor(R.color.solar_gradient_end)
    private val gaugeAnimationDuration = 700L
    private val gaugeRectF = RectF()
    private val gaugeBackgroundColor = context.getColor(R.color.gaugeBackgroundColor)
    /**
     * The arc starts at 110° and sweeps 320°, which leaves a 40° gap from 70° to 110°, centred on
     * 90° (the bottom on an Android canvas).
     */
    private var gaugeSweepingAngleMax = 320.0f
    private val gaugeBackgroundStartingAngle = 110f
    /**
     * Writing this repaints, so the gauge background animators need no invalidate of their own.
     */
    private var gaugeBackgroundSweepingAngle = 0f
        set(value) {
            field = value
            invalidate()
        }
    private val gaugeBackgroundPath = Path()
    private val gaugeBackgroundPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(6f)
        color = gaugeBackgroundColor
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * SweepGradient spaces these nine colours evenly from 0° (3 o'clock), at 0°, 45°, 90° and so
     * on up to 360°. The gauge starts at 110°, so its coloured sweep begins in gradient1 and moves
     * through gradient2 to gradient5 as it reaches the right side.
     */
    private val gaugeColorList = intArrayOf(
        gaugeGradient5, gaugeGradient5, gaugeGradient1,
        gaugeGradient1, gaugeGradient1, gaugeGradient2,
        gaugeGradient3, gaugeGradient4, gaugeGradient5)
    /**
     * Used instead of gaugeColorList when the real-time reading is negative.
     */
    private val gaugeSolarColorList = intArrayOf(solarEnd, solarEnd, solarStart, solarStart, solarStart, solarEnd, solarEnd, solarEnd)
    /**
     * Sweep in degrees of the coloured gauge arc. It has no setter, so its animated frames appear
     * only when something else invalidates the view, such as the pulse or gauge-background
     * setters.
     */
    private var gaugeGradientSweepGradient = 0f
    private val gaugeGradientPath = Path()
    private val gaugeGradientPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(6f)
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Replaced by setBrainStemData. It is read for TOU wedges, TOU line colours, centre-text rate
     * lookups and peak icons; each lookup takes the first container whose start..end applicability
     * range contains the index.
     */
    private var costContainerList = emptyList<DomainUsage.CostContainer>()

    private val offPeakDrawable = resources.getDrawable(R.drawable.ic_dial_off_peak, null)
    private val midPeakDrawable = resources.getDrawable(R.drawable.ic_dial_mid_peak, null)
    private val highPeakDrawable = resources.getDrawable(R.drawable.ic_dial_on_peak, null)
    private val peakIconSize = dpToPx(12f)
    private val peakIconSpacing = dpToPx(2f)
    private val touRectF = RectF()
    private val defaultOffPeakColor = context.getColor(R.color.touOffElectricityBottomGradient)
    private val defaultOffPeakColorThreeShadesDarker = defaultOffPeakColor.darken(0.15f)
    /**
     * When on, data lines take their rate container's colour instead of target-based green/red,
     * and the rim shows TOU wedges.
     */
    var touEnabled = true
        set(value) {
            field = value
            invalidate()
        }

    private val wholeHomeUsageOvalPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        color = context.getColor(R.color.dialCenterShadowEndColor)
        strokeWidth = dpToPx(1f)
    }
    private val colorTextTertiary = context.getColor(R.color.dial_text_tertiary)
    /**
     * Six spinner colours spread evenly by a SweepGradient around the state icon's centre.
     */
    private val progressBarColors = intArrayOf(context.getColor(R.color.spinner100), context.getColor(R.color.spinner80),
            context.getColor(R.color.spinner60), context.getColor(R.color.spinner40),
            context.getColor(R.color.spinner20), context.getColor(R.color.spinner0))
    private val spinnerPath = Path()
    private var spinnerPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = dpToPx(2f)
        style = Paint.Style.STROKE
    }

    private val grey = context.getColor(R.color.dialCenterShadowEndColor)
    private val lightGreen = context.getColor(R.color.data_light_green)
    private val lightGreenThreeShadesDarker = lightGreen.darken(0.45f)
    private var gasOrange = context.getColor(R.color.hvacOnTopGradient)
    private var gasOrangeThreeShadesDarker = gasOrange.darken(0.45f)
    private val lightRed = context.getColor(R.color.temp100)
    private val lightRedThreeShadesDarker = lightRed.darken(0.45f)
    /**
     * showFilterBrainStem replaces both filter colours; drawSecondaryDataLine reads them on every
     * line.
     */
    private var filterColor = context.getColor(R.color.data_light_purple)
    private var filterColorThreeShadesDarker = filterColor.darken(0.45f)


    private val errorTextMarginTop = dpToPx(4f)
    private var errorLabelRect = Rect()
    private val errorLabelTextPaint = TextPaint().apply {
        color = colorTextTertiary
        isAntiAlias = true
        textSize = dpToPx(12f)
        textAlign = Paint.Align.CENTER
        typeface = graphicRegular
    }
    private var errorLabelPrefixRect = Rect()
    /**
     * This is the same Paint instance as errorLabelTextPaint, so styling one restyles the other.
     */
    private val errorLabelPrefixTextPaint = errorLabelTextPaint
    /**
     * Holds the last measured value text. drawUsageValueLabel and drawUsageTime offset themselves
     * from it, so the value text has to be measured earlier in the same frame.
     */
    private var usageValueRect = Rect()
    private val usageValueTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(22f)
        isAntiAlias = true
        color = color(context, R.color.darkTextPrimary)
        typeface = graphicMedium
    }
    private val wholeHomeUsageValueTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
        isAntiAlias = true
        color = color(context, R.color.darkTextTertiary)
        typeface = graphicMedium
    }
    /**
     * drawUsageCenterCircle writes one of these two colours into usageValueLabelTextPaint on each
     * frame, depending on whether the ticker index lies in the future.
     */
    private val timeLabelColor = color(context, R.color.darkTextTertiary)
    private val futureTimeLabelColor = color(context, R.color.futureTimeLabelColor)
    private var usageValueLabelRect = Rect()
    private val usageValueLabelTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(11f)
        isAntiAlias = true
        color = timeLabelColor
        typeface = graphicMedium
    }
    private val usageTimeLabelTextPaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(14f)
        isAntiAlias = true
        color = color(context, R.color.darkTextPrimary)
        typeface = graphicRegular
    }
    private val dataChangeAnimationDuration = 700L
    private val pulseAnimationDuration = 700L


    /**
     * 255 * 0.1 = 25.5 rounds to an alpha of 26, giving a faint white disc behind the whole dial.
     */
    private val bgCirclePaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        alpha = (255 * 0.1).roundToInt()
    }
    private val guideLinePath = Path()
    private val guideLinesPaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(1f)
    }
    /**
     * Starts at alpha 0, so the weather guide lines are drawn invisibly until showWeather raises
     * the alpha to 255.
     */
    private val weatherGuideLinesPaint = Paint(guideLinesPaint).apply {
        color = Color.WHITE
        strokeWidth = 1f
        alpha = 0
    }
    private val weatherTextPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        textSize = context.resources.getDimensionPixelSize(R.dimen.textL).toFloat()
        isAntiAlias = true
        alpha = 0
    }
    /**
     * Used for the current-time marker line and the ticker line; alpha 255 * 0.9 rounds to 230.
     */
    private val tickerPaint = Paint().apply {
        color = Color.BLACK
        alpha = (255 * 0.9).roundToInt()
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
        isAntiAlias = true
    }
    private val tickerCirclePaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = dpToPx(2f)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val tickerCircleBorderPaint = Paint(tickerCirclePaint).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
    }
    private val dataLinesPaint = Paint().apply {
        color = lightGreen
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2f)
        isAntiAlias = true
    }
    private val secondaryDataLinesPaint = Paint(dataLinesPaint).apply {
        color = filterColor
    }
    private val dialCenterPaint = Paint().apply {
        color = color(context, R.color.dialCenter)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val innerCirclePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val innerCircleShadow = Paint().apply {
        color = context.getColor(R.color.dialCenterShadowEndColor)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    /**
     * Alpha 204 (80%) whitens everything under the cutout wedge except the 40° window around the
     * ticker.
     */
    private val cutoutOverlayPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
        alpha = (255 * 0.8).roundToInt()
    }
    private val weatherOverlayPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        alpha = (255 * 0.9).roundToInt()
    }
    /**
     * 320° of the dial is covered while panning; drawCutoutOverlay centres the remaining gap on
     * the ticker.
     */
    var cutoutOverlaySweepingAngle: Float = 320f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * True from touch-down or rotateToPan until onPanEnd. It switches the centre text from totals
     * or the live reading to the value under the ticker.
     */
    private var showCutoutOverlay = false

    /**
     * Each assignment recomputes colorChangeIndex, max and, when the size changes, the index
     * angles, and then repaints. The animated morph in setBrainStemData assigns it on every frame,
     * so all of this runs on every frame.
     */
    var brainStemData: MutableList<DomainUsage> = mutableListOf()
        private set(value) {
            field = value
            // Reset first, so that with no target, or a target that is never passed, every index
            // counts as below it.
            colorChangeIndex = Int.MAX_VALUE
            var cumulativeUsage = 0.0
            var targetReached = false
            // Each entry is divided by 60000, and in cost mode is converted to spending, before
            // being added to a running total. The target is read as a spending amount and is
            // converted to usage when not in cost mode. For example, entries of 120000 against a
            // converted target of 5 give totals 2, 4, 6, so the index becomes 2. showCost is read
            // only here, so toggling it later keeps the old index until data is set again.
            value.forEachIndexed { index, usage ->
                usageTarget?.let { target ->
                    cumulativeUsage += if (showCost) {
                        ((usage.totalUnit ?: 0.0) / 60000).usageToSpending()
                    } else {
                        (usage.totalUnit ?: 0.0) / 60000
                    }
                    // Remember the first index at which the running total passes the target
                    if (!targetReached && cumulativeUsage > (if (showCost) target.targetValue
                            else target.targetValue.toFloat().convertSpendingValueToUsageValue(kWhToDollars()).toDouble())
                            && target.isSet) {
                        colorChangeIndex = index
                        targetReached = true
                    }
                }
            }
            // Largest absolute value, used as the scale for line lengths and colour ratios. A null
            // element counts as 1.0, and an empty list gives 1.0; for example [-300, 200] gives
            // 300.
            max = Math.abs(value.maxBy { Math.abs(it.totalUnit ?: 1.0) }?.totalUnit ?: 1.0)
            // The field is assigned before this point on purpose, because angleForIndex divides by
            // brainStemData.size. Angles are rebuilt only when the count changes, so the
            // fixed-length morph frames reuse them.
            if (dataAngles.size != value.size) {
                dataAngles.clear()
                (0 until value.size).forEach { dataAngles[it] = angleForIndex(it) }
            }
            invalidate()
        }
    /**
     * Set by both the secondaryData and secondaryBrainStemData setters, so whichever list was
     * assigned last decides it.
     */
    var showSecondaryData = false
    /**
     * Only whether this list is empty is read here, through showSecondaryData; the secondary lines
     * and values drawn come from secondaryBrainStemData.
     */
    var secondaryData: MutableList<DomainUsage> = mutableListOf()
        set(value) {
            field = value
            showSecondaryData = value.isNotEmpty()
            invalidate()
        }
    /**
     * Secondary lines are looked up in dataAngles by their own index, so this list must not be
     * longer than brainStemData, or getValue throws.
     */
    private var secondaryBrainStemData: MutableList<DomainUsage> = mutableListOf()
        set(value) {
            field = value
            showSecondaryData = value.isNotEmpty()
            invalidate()
        }
    var showCost = false
         set(value) {
             field = value
             invalidate()
         }
    /**
     * Shown as the centre value on past days when not panning; the first is used in cost mode and
     * the second otherwise.
     */
    var totalCost: Double = 0.0
    var totalUsage: Double = 0.0
    var showLogs = false

    var syncComplete = true
    var weather: Weather? = null

    /**
     * Shown in the centre for today when not panning, and it drives the gauge. When null, the
     * today label text and the coloured gauge arc are skipped.
     */
    var realTimeReading: Double? = 0.0
            set(value) {
                field = value
                invalidate()
            }
    /**
     * Read only inside the brainStemData setter and drawDataLine; changing it takes effect on
     * colours after the next data assignment.
     */
    var usageTarget: UsageTarget? = null

    /**
     * Setting it to true animates the gauge back in. Setting it to false does nothing more, though
     * onDraw then stops drawing the gauge and the now-marker.
     */
    var isToday = true
        set(value) {
            field = value
            if (value) {
                animateInGaugeBackground()
            }
        }

    /**
     * While true, onDraw draws nothing in the centre unless weather is shown.
     */
    var loading = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Lines at or below this index are drawn green, and those above it red, when target colouring
     * applies; Int.MAX_VALUE keeps every line green.
     */
    var colorChangeIndex = Int.MAX_VALUE
    /**
     * Maps an index to its angle in degrees. drawDataLine and drawSecondaryDataLine read it with
     * getValue, which throws NoSuchElementException for a missing index.
     */
    private val dataAngles = mutableMapOf<Int, Double>()

    private var max = 1.0

    /**
     * Also reloads costMultiplier from the service network: the per-cf estimate for gas and the
     * per-kWh estimate otherwise, with 0.15 when the estimate is null.
     */
    var fuelType: FuelType = FuelType.ELECTRICITY
        get
        set(value) {
            field = value
            costMultiplier = if (value == FuelType.GAS) {
                AppState.serviceNetwork.estimatedCostPerCf ?: 0.15
            } else {
                AppState.serviceNetwork.estimatedCostPerKwh ?: 0.15
            }
            invalidate()
        }

    private lateinit var dialStateDrawable: Drawable
    var weatherAmrIconRect = Rect()
    /**
     * The rotation at the end of the last drag or settle; new drag deltas are added to it, so the
     * dial continues from where it stopped.
     */
    private var rotationOffset = 0.0
    private var rotation: Double = 0.0
        set(value) {
            field = value
            invalidate()
        }
    private var initialTouchDownPosition: Point? = null
    /**
     * Rotation is the wrapped touch-angle delta plus the offset. For example, a down at 100° and a
     * move to 130° gives 30; a down at 350° and a move to 10° gives -340, which wraps to 20.
     * Assigning null skips all of this. Each move also reports the new focal index.
     */
    private var currentTouchDownPosition: Point? = null
        set(value) {
            field = value
            currentTouchDownPosition?.let {
                val angleDelta = getAngle(it) - getAngle(initialTouchDownPosition)
                rotation = ((if (angleDelta < 0) 360 - Math.abs(angleDelta) else angleDelta) + rotationOffset) % 360
                onFocalIndexChangeListener.onFocalIndexChanged(indexForAngle(tickerAngle))
            }
        }
    private var costMultiplier = AppState.serviceNetwork.estimatedCostPerKwh ?: 0.15
    /**
     * Recomputed during drawUsageCenterCircle and read by drawCenterCircleLabels, so it reflects
     * the index of the frame being drawn.
     */
    var applicableCostContainer: DomainUsage.CostContainer? = null

    var outerRimWidth: Float = dpToPx(16f)
        set(value) {
            field = value
            invalidate()
        }
    private val innerCircleRadiusMultiplier = 1.02f
    /**
     * A negative stored value means "derive from size": a width of 500 gives radius 250 and an
     * inner radius of 100. Setting any non-negative value overrides this.
     */
    private var innerCircleRadius: Float = -1f
        get() = if (field < 0) radius() / 2.5f else field
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The getter ignores the stored value and always returns the full overlay size. Only the
     * setter's rect carries the animated size, and its setter repaints each reveal frame.
     */
    private var weatherOverlayRadius: Float = -1f
        get() = radius() - outerRimWidth
        set(value) {
            field = value
            weatherOverlayRect = RectF(radius() - value, radius() - value, radius() + value, radius() + value)
        }
    private var weatherOverlayRect = RectF()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Sets the values without animating. Only the background angle's setter repaints; the gradient
     * sweep shows on the next redraw.
     */
    fun resetGaugeFields() {
        gaugeBackgroundSweepingAngle = 0f
        gaugeGradientSweepGradient = 0f
    }

    /**
     * Turns the dial so the given index sits under the ticker. For example, with 1440 entries,
     * index 0 has angle 90, (90 + 90) % 360 = 180, so rotation becomes 180 and indexForAngle(-270)
     * returns 0. It is ignored while weather is shown.
     */
    fun rotateToPan(panIndex: Int) {
        if (showWeather) return
        showCutoutOverlay = true
        if (isToday) {
            animateOutGaugeBackground()
        }
        rotation = 360.0 - (angleForIndex(panIndex) + 90) % 360.0
    }

    fun isDataEmpty() = brainStemData.isEmpty()

    /**
     * Sets the dial back to the nearest whole turn, hides the cutout, and brings back the today
     * gauge.
     */
    fun onPanEnd() {
        animateRotationToZero()
        showCutoutOverlay = false
        if (isToday) {
            animateInGaugeBackground()
        }
    }

    /**
     * A live reading updates the centre value, pulses the rings unless a pan is in progress, and
     * moves the gauge to angleForProgress(value, 50, gaugeMax).
     */
    fun receiveHeartBeat(usage: Usage) {
        this.realTimeReading = usage.value
        if (!showCutoutOverlay) {
            animatePulse()
        }
        animateGauge(angleForProgress(usage.value, 50.0, gaugeMax))
    }

    /**
     * Reports the index currently under the ticker without moving the dial.
     */
    fun getCurrentIndexForRTG() {
        onFocalIndexChangeListener.onFocalIndexChanged(indexForAngle(tickerAngle))
    }

    /**
     * The colours are set before the list on purpose, because the list setter repaints immediately
     * and the secondary lines read the filter colours.
     */
    fun showFilterBrainStem(secondaryList: MutableList<DomainUsage>, color: Int) {
        filterColor = color
        filterColorThreeShadesDarker = color.darken(0.45f)
        secondaryBrainStemData = secondaryList
    }

    /**
     * Does nothing when the requested state is already showing. The animated path hides or
     * restores the gauge only after the reveal ends; the instant path leaves the gauge as it is.
     */
    fun showWeather(show: Boolean, animate: Boolean) {
        if (show == showWeather) return
        showWeather = show
        when(animate) {
            true -> {
                ValueAnimator.ofFloat(if (show) 0f else 1f,
                        if (show) 1f else 0f).apply {
                    duration = weatherRevealAnimationDuration
                    interpolator = FastOutSlowInInterpolator()
                    addUpdateListener {
                        val value = it.animatedValue as Float
                        // Each frame scales the overlay from 0 to the full inner size and the text
                        // and guide alpha from 0 to 255, for example 127 at the halfway point. The
                        // overlay rect setter repaints.
                        weatherOverlayRadius = (radius() - outerRimWidth) * value
                        (255f * value).toInt().let { alpha ->
                            weatherTextPaint.alpha = alpha
                            weatherGuideLinesPaint.alpha = alpha
                        }
                    }
                    addListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            when(show) {
                                true -> animateOutGaugeBackground()
                                false -> animateInGaugeBackground()
                            }
                        }
                    })
                    start()
                }
            }
            false -> {
                when(show) {
                    true -> {
                        weatherOverlayRadius = radius() - outerRimWidth
                        weatherTextPaint.alpha = 255
                        weatherGuideLinesPaint.alpha = 255
                    }
                    false  -> {
                        weatherOverlayRadius = 0f
                        weatherTextPaint.alpha = 0
                        weatherGuideLinesPaint.alpha = 0
                    }
                }
            }
        }
    }

    /**
     * Stores the cost containers before any data assignment, since each assignment repaints and
     * the draw reads them. When animated, the values morph over 700 ms from the list shown at call
     * time, captured in currentDialData, toward data.
     */
    fun setBrainStemData(data: MutableList<DomainUsage>,
                         animate: Boolean,
                         costContainerList: List<DomainUsage.CostContainer>) {
        this.costContainerList = costContainerList
        val currentDialData = brainStemData
        if (animate) {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = dataChangeAnimationDuration
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener {
                    try {
                        val animatedValue = it.animatedValue as Float
                        // From an empty dial, each new value is scaled from 0 up to its full size.
                        brainStemData = if (currentDialData.isEmpty()) {
                            (0 until data.size).map { index ->
                                data[index].copy(totalUnit = animatedValue * (data[index].totalUnit ?: 0.0))
                            }.toMutableList()
                        } else {
                            // The morphed list keeps the length of the previous list. Indices that
                            // data also has move from old to new; indices beyond data grow by the
                            // fraction times data's last value.
                            currentDialData.mapIndexed { index, domainUsage ->
                                domainUsage.copy(totalUnit = (domainUsage.totalUnit ?: 0.0) + if (index > data.lastIndex) {
                                    animatedValue * (data.last().totalUnit ?: 0.0)
                                } else {
                                    animatedValue * ((data[index].totalUnit ?: 0.0) - (domainUsage.totalUnit ?: 0.0))
                                })
                            }.toMutableList()
                        }

                    } catch (e: Exception) {
                        // Any failure jumps straight to the new list and stops the animator. For
                        // example, an empty data list makes data.last() throw on the first frame.
                        brainStemData = data
                        it.cancel()
                    }
                }
                start()
            }
        } else {
            brainStemData = data
        }

    }

    /**
     * Grows the rings over 700 ms to 0.75, then hands over to animateOutPulse, which shrinks them
     * back over 750 ms.
     */
    fun animatePulse() {
        ValueAnimator.ofFloat(0f, 0.75f).apply {
            duration = pulseAnimationDuration
            interpolator = DecelerateInterpolator()
            addUpdateListener { pulseOuterRingMultiplier = (it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    super.onAnimationEnd(animation, isReverse)
                    animateOutPulse()
                }
            })
            start()
        }
    }

    /**
     * Starts from the current sweep, so consecutive heartbeats continue from wherever the last
     * animation stopped.
     */
    private fun animateGauge(multiplier: Float, animationDelay: Long = 0L) {
        ValueAnimator.ofFloat(gaugeGradientSweepGradient, multiplier).apply {
            duration = gaugeAnimationDuration
            interpolator = AccelerateDecelerateInterpolator()
            startDelay = animationDelay
            addUpdateListener { gaugeGradientSweepGradient = (it.animatedValue as Float) }
            start()
        }
    }

    private fun animateOutPulse() {
        ValueAnimator.ofFloat(0.75f, 0f).apply {
            duration = 750
            interpolator = DecelerateInterpolator()
            addUpdateListener { animateOutMultiplier = (it.animatedValue as Float) }
            start()
        }
    }

    /**
     * Runs both arcs together for 700 ms. The background grows from its current angle to 320°, and
     * the coloured sweep moves to angleForProgress(reading, reading / 32, gaugeMax); for example,
     * a reading of 3200 passes 100 as the second argument. A null reading sends the sweep to 0.
     */
    private fun animateInGaugeBackground() {
        val angleAnimator = ValueAnimator.ofFloat(gaugeBackgroundSweepingAngle, gaugeSweepingAngleMax).apply {
            addUpdateListener { gaugeBackgroundSweepingAngle = (it.animatedValue as Float) }
        }

        val currentUsage = realTimeReading

        val max = (realTimeReading ?: 0.0) / 2.0.pow(5.0)

        val progressAngle = if (currentUsage != null) {
            angleForProgress(currentUsage, max, gaugeMax)
        } else 0.0f

        val gradientAnimator = ValueAnimator.ofFloat(gaugeGradientSweepGradient, progressAngle).apply {
            addUpdateListener { gaugeGradientSweepGradient = (it.animatedValue as Float) }
        }

        AnimatorSet().apply {
            playTogether(angleAnimator, gradientAnimator)
            duration = gaugeAnimationDuration
            interpolator = FastOutSlowInInterpolator()
            start()
        }
    }

    /**
     * The background always restarts from the full 320°, even if it was only partly drawn, while
     * the coloured sweep shrinks from wherever it currently is.
     */
    private fun animateOutGaugeBackground() {
        val angleAnimator = ValueAnimator.ofFloat(gaugeSweepingAngleMax, 0f).apply {
            addUpdateListener { gaugeBackgroundSweepingAngle = (it.animatedValue as Float) }
        }

        val gradientAnimator = ValueAnimator.ofFloat(gaugeGradientSweepGradient, 0f).apply {
            addUpdateListener { gaugeGradientSweepGradient = (it.animatedValue as Float) }
        }

        AnimatorSet().apply {
            playTogether(angleAnimator, gradientAnimator)
            duration = gaugeAnimationDuration
            interpolator = FastOutSlowInInterpolator()
            start()
        }
    }

    /**
     * Settles by the shorter way: a rotation of 270 animates up to 360, which the modulo stores as
     * 0, and 100 animates down to 0. The offset follows each frame, so the next drag starts from
     * the settled position.
     */
    private fun animateRotationToZero() {
        ValueAnimator.ofFloat(rotation.toFloat(), if (rotation > 180) 360f else 0f).apply {
            duration = 700
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val animatedValue = (it.animatedValue as Float) % 360.0
                rotation = animatedValue
                rotationOffset = animatedValue
            }
            start()
        }
    }

    /**
     * Gives the touch angle around the centre, with 0 at the top increasing clockwise: above is 0,
     * right 90, below 180 and left 270. A null point gives 90.
     */
    private fun getAngle(touchPoint: Point?) = (90 + (touchPoint?.let { getAngleBetweenTwoPoints(it, Point(radius().toInt(), radius().toInt())) }
            ?: 0.0)) % 360

    /**
     * Must be assigned before any touch, pan or rotateToPan, because those call it without a
     * check.
     */
    lateinit var onFocalIndexChangeListener: OnFocalIndexChangeListener

    /**
     * The canvas is rotated by rotation before drawing, so a line at -90 - rotation always lands
     * at 12 o'clock on screen while the data turns underneath it.
     */
    private val tickerAngle: Double
        get() = -90.0 - rotation
    /**
     * Index 0 sits at 90° (the bottom) and indices run clockwise. With 1440 entries each step is
     * 0.25°, so index 720 lands at 270° (the top). An empty list gives a non-finite angle.
     */
    private fun angleForIndex(index: Int) = -90 + (360.0 / brainStemData.size) * index + 180
    /**
     * 0.25° per entry for 1440 entries; an empty list falls back to the same 1440 divisor.
     */
    private fun anglePerData() = (360.0 / (if (brainStemData.isNotEmpty()) brainStemData.size else 1440))

    // Maps a ticker angle back to the index of the data point under it
    private fun indexForAngle(angle: Double): Int {
        // Shifts the angle so the top of the dial counts as 0, snaps it to whole steps, and takes
        // the absolute step count. For 1440 entries and -270°, the shifted angle -180 gives 720
        // steps.
        val dataIndex = Math.abs(round(roundToClosest(angle + 90, anglePerData()), 2) / anglePerData()).roundToInt()
        val finalValue = brainStemData.lastIndex - dataIndex
        // Counts back from the last index and adds a half turn. Continuing the example, finalValue
        // 1439 - 720 = 719, and (719 % 1439 + 720) % 1439 = 0. It needs at least two entries,
        // because a lastIndex of 0 makes the Int modulo throw.
        return (((finalValue % brainStemData.lastIndex) + (brainStemData.lastIndex / 2.0).roundToInt()) % brainStemData.lastIndex)
    }

    // Generic value for the dial
    private fun lengthForValue(value: Double) = (value / max) * (radius() - outerRimWidth - innerCircleRadius)

    /**
     * Half the measured width, so it is 0 until the first measure. onMeasure keeps width and
     * height equal, so this is also the vertical centre.
     */
    fun radius() = measuredWidth / 2f

    /**
     * Turns an angle into arc length: 90° on radius 100 gives 157.08.
     */
    private fun arcLength(angle: Double, radius: Double) = radius * (2 * Math.PI) * angle / 360


    /**
     * 10-degree buckets: 45 gives temp40, any value below 20 (including negatives) gives temp10,
     * and 100 or more gives temp100.
     */
    private fun toTemperatureColor(temperature: Int) = when {
        temperature < 20 -> colorTemp10
        temperature < 30 -> colorTemp20
        temperature < 40 -> colorTemp30
        temperature < 50 -> colorTemp40
        temperature < 60 -> colorTemp50
        temperature < 70 -> colorTemp60
        temperature < 80 -> colorTemp70
        temperature < 90 -> colorTemp80
        temperature < 100 -> colorTemp90
        else -> colorTemp100
    }

    // Keep the dial square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Takes the smaller of the two offered sizes as an exact square: 1080 by 800 is measured
        // as 800 by 800.
        val squareMeasuredSpecs = View.MeasureSpec.makeMeasureSpec(
                min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)),
                View.MeasureSpec.EXACTLY)
        super.onMeasure(squareMeasuredSpecs, squareMeasuredSpecs)
    }

    /**
     * Always returns true, so this view consumes every touch stream it receives and parents get
     * none of it.
     */
    override fun onTouchEvent(event: MotionEvent) = true.also {
        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The centre test is a square around the inner circle, so taps in its corners,
                // just outside the circle, also count as centre taps.
                if (touchIncenterDialButtonViewBounds(event.x, event.y)) {
                    onFocalIndexChangeListener.centerDialClicked()
                    StatTracker.track(FuelType.ELECTRICITY.eventTag(), dial_magnified_tap)
                } else {
                    onFocalIndexChangeListener.onPanStart()
                    StatTracker.track(FuelType.ELECTRICITY.eventTag(), dial_magnified)
                }
                // The down point is kept in both branches, so a drag that starts in the centre
                // also rotates the dial.
                initialTouchDownPosition = Point(event.x.toInt(), event.y.toInt())
                if (!showWeather) { // prevents cutout state when weather is shown
                    showCutoutOverlay = true
                    if (isToday) {
                        animateOutGaugeBackground()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!showWeather) { // prevents rotation on weather overlay
                    currentTouchDownPosition = Point(event.x.toInt(), event.y.toInt())
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // If the finger lifts over a future minute of today, the listener is asked to pan
                // back and the drag state is left as it is. Otherwise the current rotation becomes
                // the new offset and the points are cleared.
                val index = indexForAngle(tickerAngle)
                if (isToday && index > minuteOfDay()) {
                    onFocalIndexChangeListener.panToMinuteOfDay()
                } else {
                    rotationOffset = rotation
                    initialTouchDownPosition = null
                    currentTouchDownPosition = null
                }
            }
        }
    }

    /**
     * Uses the inner-circle radius as half the side of a square centred on the view.
     */
    private fun touchIncenterDialButtonViewBounds(x: Float, y: Float): Boolean {
        return x > radius() - innerCircleRadius && x < radius() + innerCircleRadius && y > radius() - innerCircleRadius && y < radius() + innerCircleRadius
    }


    /**
     * Everything up to restore is drawn on a canvas rotated by rotation, so it turns with the
     * dial. The centre circle, its text and the icons are drawn afterwards, so they stay upright.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This is for the spinner
        spinnerPath.reset()

        canvas.apply {
            save()
            rotate(rotation.toFloat(), radius(), radius())
            drawCircle(radius(), radius(), radius(), bgCirclePaint)
            touRectF.set(centerX(-radius()), centerY(-radius()), centerX(radius()), centerY(radius()))
            if (touEnabled) {
                // Each container's wedge spans its applicability start..end indices; containers
                // with rateGroupingId 4 get no wedge.
                costContainerList.filter {
                    it.rateGroupingId != 4
                }.forEach { container ->
                    val path = Path()
                    val paint = Paint().apply {
                        style = Paint.Style.FILL
                        // getTouColor must return a string that Color.parseColor accepts, or it
                        // throws and the draw fails.
                        color = Color.parseColor(container.getTouColor())
                        strokeCap = Paint.Cap.SQUARE
                    }
                    // When applicability is missing, both ends become 0, giving a zero-sweep
                    // wedge.
                    val start = container.rateIntervalType?.applicability?.start?.toInt() ?: 0
                    val end = container.rateIntervalType?.applicability?.end?.toInt() ?: 0
                    drawPeakUsage(start, end, paint, path, canvas)
                }
            }

            ringOval.set(outerRimWidth / 2, outerRimWidth / 2, measuredWidth - outerRimWidth / 2, measuredHeight - outerRimWidth / 2)
            // The TOU wedges were drawn to the full radius; this disc covers all of them except a
            // ring as wide as outerRimWidth, so the rate colours appear only on the rim.
            drawCircle(radius(), radius(), radius() - outerRimWidth, dialCenterPaint)

            // Guide lines
            drawCircle(radius(), radius(), radius() / 3 * 2, guideLinesPaint)

            // Radial span between the inner circle and the rim. Guide lines, data lines and
            // weather guides all use it as their length.
            val radialLineLength = radius() - innerCircleRadius - outerRimWidth

            // 24 guide lines, one every 15°.
            for (i in 0 until 360 step 15) {
                drawLineFromInnerCircle(canvas, i.toDouble(), radialLineLength.toDouble(), guideLinesPaint)
            }

            drawDataLines(canvas, brainStemData)

            if (showSecondaryData) {
                drawSecondaryDataLines(canvas, secondaryBrainStemData)
            }

            if (isToday) {
                // Marks the current minute's angle on today's dial.
                drawLineFromInnerCircle(canvas, angleForIndex(minuteOfDay()), radialLineLength.toDouble(), tickerPaint)
            }

            // The ticker reads brainStemData at the focal index, so it is drawn only when there is
            // data.
            if (brainStemData.isNotEmpty() && showCutoutOverlay) {
                drawTicker(canvas)
            }

            if (showCutoutOverlay) {
                drawCutoutOverlay(canvas)
            }

            // Always drawn. Until weather is revealed the overlay rect is empty and the text and
            // guide paints have alpha 0, so nothing shows.
            drawWeather(canvas)

            drawRingLabels(canvas)
            restore()
        }
        // Draw innerCircle
        when {
            // Weather replaces the usage centre. While loading and without weather, the centre is
            // left empty.
            showWeather -> {
                canvas.drawCircle(radius(), radius(), innerCircleRadius, innerCirclePaint)
                drawWeatherCenter(canvas)
            }
            !loading -> {
                drawUsageCenterCircle(canvas)
                if (isToday && !showCutoutOverlay) {
                    // The gauge ring sits 9 dp inside the inner circle.
                    gaugeRectF.set(
                            canvas.centerX(-(innerCircleRadius - dpToPx(9f))),
                            canvas.centerY(-(innerCircleRadius - dpToPx(9f))),
                            canvas.centerX(innerCircleRadius - dpToPx(9f)),
                            canvas.centerY(innerCircleRadius - dpToPx(9f)))
                    // The gauge is hidden while secondary data is shown.
                    if (!showSecondaryData) {
                        drawGauge(canvas)
                    }
                }
            }
        }

    }

    private fun drawPeakUsage(startingPeakIndex: Int,
                              endingPeakIndex: Int,
                              peakPaint: Paint,
                              path: Path,
                              canvas: Canvas
    ) {
        path.reset()
        // Draws a pie wedge from the start index's angle to the end index's angle. With 1440
        // entries, 960..1200 runs from 330° to 390°, a 60° sweep. The path argument is only reset
        // here.
        canvas.drawArc(touRectF, angleForIndex(startingPeakIndex).toFloat(), angleForIndex(endingPeakIndex).toFloat() - angleForIndex(startingPeakIndex).toFloat(), true, peakPaint)
    }

    private fun drawWeatherCenter(canvas: Canvas) {
        weather?.let { model ->
            drawWeatherDescription(canvas, model)
            if (isToday) {
                model.icon?.let { icon ->
                    val name = icon.getWeatherDrawableResourceName()
                    // getIdentifier returns 0 for an unknown name, so weather icons without a
                    // matching drawable are skipped instead of failing.
                    val resourceId = resources.getIdentifier(name, "drawable", DordavioApp.currentActivity?.packageName)
                    if (resourceId > 0) {
                        // The drawable is loaded again on every frame this branch runs.
                        val icon = resources.getDrawable(resourceId, null)
                        icon.bounds = getWeatherIconRect(canvas)
                        icon.draw(canvas)
                    }
                }
            }
        } ?: drawMissingWeather(canvas)
    }

    /**
     * Today shows the average temperature and a description; other days show High and Low rows.
     */
    private fun drawWeatherDescription(canvas: Canvas, model: Weather) {
        canvas.save()
        if (isToday) {
            val temp = formatWeatherValue(model.averageTemp) + tempUnit()
            usageValueTextPaint.getTextBounds(temp, 0, temp.length, usageValueRect)
            canvas.drawText(temp, canvas.centerX(), canvas.centerY(-dpToPx(20f)), usageValueTextPaint)
            canvas.translate(canvas.centerX(), canvas.centerY(-dpToPx(8f)))
            // When the description is missing, the missing-weather message is drawn instead.
            model.weatherDescription?.let { description ->
                buildStaticLayoutForWeatherDescription(description).draw(canvas)
            } ?: drawMissingWeather(canvas)
        } else {
            val high = "  ${formatWeatherValue(model.highTemp)}°"
            val low = "  ${formatWeatherValue(model.lowTemp)}°"
            drawHistoricalWeatherLabel(highWeatherLabel, high, canvas)
            drawHistoricalWeatherLabel(lowWeatherLabel, low, canvas)
        }
        canvas.restore()
    }

    private fun drawHistoricalWeatherLabel(label: String, value: String, canvas: Canvas) {
        // pastWeatherLabelRect still holds the bounds from the previous call here (empty on the
        // first), because it is only refreshed below. High goes above the centre by that
        // half-height plus 2 dp, and Low goes the same distance below.
        val heightCenter = if (label == highWeatherLabel) {
            canvas.centerY(-(pastWeatherLabelRect.halfHeight() + dpToPx(2f)))
        } else {
            canvas.centerY(pastWeatherLabelRect.halfHeight() + dpToPx(2f))
        }

        pastWeatherLabelTextPaint.getTextBounds(label, 0, label.length, pastWeatherLabelRect)
        // The label is drawn half its width left of centre and the value half the label's width
        // right of centre, so the pair sits side by side around the middle.
        canvas.drawText(label, canvas.centerX() - pastWeatherLabelRect.halfWidth(), heightCenter, pastWeatherLabelTextPaint)
        pastWeatherValueTextPaint.getTextBounds(value, 0, value.length, pastWeatherValueRect)
        canvas.drawText(value, canvas.centerX() + pastWeatherLabelRect.halfWidth(), heightCenter, pastWeatherValueTextPaint)
    }

    private fun getWeatherIconRect(canvas: Canvas): Rect {
        // The icon is a square one icon-dimension wide. With an inner radius of 100 and a 48 px
        // icon, its top offset is 100 - 72 = 28 and its bottom offset is 100 - 24 = 76 below the
        // centre, near the bottom of the inner circle.
        val iconTopPadding = innerCircleRadius - dialStateIconDimension * 1.5f
        val iconSize = dialStateIconDimension
        weatherIconRect.set(canvas.centerX(-iconSize / 2), canvas.centerY(iconTopPadding),
                canvas.centerX(iconSize / 2), canvas.centerY(innerCircleRadius - iconSize / 2))
        val rect = Rect()
        weatherIconRect.roundOut(rect)
        return rect
    }

    private fun drawMissingWeather(canvas: Canvas) {
        canvas.apply {
            save()
            canvas.translate(canvas.centerX(), canvas.centerY(-dpToPx(8f)))
            buildStaticLayoutForWeatherDescription(weatherMissingMessage).draw(this)
            restore()
        }
    }

    private fun buildStaticLayoutForWeatherDescription(weatherDescription: String): StaticLayout {
        // Wraps the text to 1.5 times the inner radius and to at most 3 lines, so long
        // descriptions stay within the centre circle.
        return StaticLayout.Builder.obtain(weatherDescription, 0, weatherDescription.length, weatherDescriptionTextPaint, (innerCircleRadius * 1.5f).toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(1.0f, 1.0f)
                .setIncludePad(false)
                .setMaxLines(3)
                .build()
    }

    /**
     * Builds a lens shape across the lower part of the inner circle, between its points at 135°
     * and 45°. The upper edge bows down toward a control point 16 dp below centre. The lower
     * edge's control point sits twice the remaining drop below the 135° point, so with an inner
     * radius of 100 its midpoint reaches (70.7 + 129.3) / 2 = 100, just touching the circle's
     * bottom.
     */
    private fun drawWholeHomeUsageOval(canvas: Canvas) {
        val path = Path().also {
            it.moveTo(getXfromAngle(135.0, canvas), getYfromAngle(135.0, canvas))
            it.quadTo(canvas.centerX(), canvas.centerY() + dpToPx(16f), getXfromAngle(45.0, canvas), getYfromAngle(45.0, canvas))
            it.quadTo(canvas.centerX(), getYfromAngle(135.0, canvas) + ((canvas.centerY() + innerCircleRadius) - getYfromAngle(135.0, canvas)) * 2, getXfromAngle(135.0, canvas), getYfromAngle(135.0, canvas))
        }
        canvas.drawPath(path, wholeHomeUsageOvalPaint)
        // wholeHomeIconRect is laid out in drawUsageCenterCircle before this is called.
        wholeHomeDrawable.bounds = Rect().also { wholeHomeIconRect.roundOut(it) }
        wholeHomeDrawable.draw(canvas)
    }

    /**
     * Angles are in degrees measured from the right; because screen y grows downward, 90 points to
     * the bottom of the inner circle.
     */
    private fun getXfromAngle(angle: Double, canvas: Canvas): Float {
        return canvas.centerX() + innerCircleRadius * cos(angle * Math.PI / 180).toFloat()
    }

    private fun getYfromAngle(angle: Double, canvas: Canvas): Float {
        return canvas.centerY() + innerCircleRadius * sin(angle * Math.PI / 180).toFloat()
    }

    private fun drawUsageCenterCircle(canvas: Canvas) {
        // The shadow disc is drawn first at 1.02 times the radius, so a thin rim of it shows
        // around the white centre.
        canvas.drawCircle(radius(), radius(), innerCircleRadius * innerCircleRadiusMultiplier, innerCircleShadow)
        canvas.drawCircle(radius(), radius(), innerCircleRadius, innerCirclePaint)
        // Holds the negative full dimension; halving it below gives a left edge of -dimension/2,
        // so the icon rect is as wide as it is tall.
        val halfIconWidth = -dialStateIconDimension
        val iconSize = dialStateIconDimension
        dialStateIconRect.set(canvas.centerX(halfIconWidth / 2), canvas.centerY(innerCircleRadius - dialStateIconDimension * 1.5f),
                canvas.centerX(iconSize / 2), canvas.centerY((innerCircleRadius - iconSize / 2)))
        // Draw wholeHome Icon
        wholeHomeIconRect.set(
                canvas.centerX(-wholeHomeIconRectWidth), canvas.centerY(innerCircleRadius * sin(Math.toRadians(48.5)).toFloat() - wholeHomeIconRectOffCenterMargin - wholeHomeIconRectHeight), // top Left
                canvas.centerX(wholeHomeIconRectWidth), canvas.centerY(innerCircleRadius * sin(Math.toRadians(48.5)).toFloat() - wholeHomeIconRectOffCenterMargin + wholeHomeIconRectHeight)) // bottom Right
        // Waiting and error states all go through drawInnerCircleContents; CONNECTED draws usage
        // values; any other state leaves the centre blank apart from the peak icons below.
        when (dialState) {
            DialState.DIAL_STATE_PENDING,
            DialState.DIAL_STATE_CONNECTING,
            DialState.DIAL_STATE_LOADING,
            DialState.DIAL_STATE_MISSING,
            DialState.DIAL_STATE_WIFI_ERROR,
            DialState.DIAL_STATE_BRIDGE_ERROR -> drawInnerCircleContents(dialState, canvas)
            DialState.DIAL_STATE_CONNECTED -> {
                if (showSecondaryData) {
                    drawWholeHomeUsageOval(canvas)
                }
                // Indices past the current minute of today get the future label colour, which
                // drawUsageTime then uses.
                if (isToday && indexForAngle(tickerAngle) > minuteOfDay()) {
                    usageValueLabelTextPaint.color = futureTimeLabelColor
                } else {
                    usageValueLabelTextPaint.color = timeLabelColor
                }
                if (isToday) {
                    applicableCostContainer = costContainerList.firstOrNull {
                        indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                    }
                    if (showSecondaryData) {
                        applicableCostContainer = costContainerList.firstOrNull {
                            indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                    (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                        }
                        if (showCutoutOverlay) {
                            if (indexForAngle(tickerAngle) > minuteOfDay()) {
                                this.drawUsageTime(resources.getString(R.string.dial_future_time_label), canvas)
                            } else {
                                // secondaryBrainStemData is indexed at the focal index, so it must
                                // be at least as long as brainStemData, or this throws.
                                this.drawCenterCircleLabels(canvas, secondaryBrainStemData[indexForAngle(tickerAngle)].totalUnit ?: 0.0, null)
                            }
                            this.drawWholeHomeUsageValue((brainStemData[indexForAngle(tickerAngle)].totalUnit
                                    ?: 0.0).formatUsageValue() + " w", canvas)
                        } else {
                            applicableCostContainer = costContainerList.firstOrNull {
                                indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                        (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                            }
                            // Sums every secondary entry, using its cost or else its converted
                            // usage in cost mode, then divides by 60000, the same scale the
                            // brainStemData setter applies.
                            val usageVal = (if (showCost) {
                                secondaryBrainStemData.fold(0.0) { acc, usage ->
                                    acc + (usage.cost ?: (usage.totalUnit ?: 0.0).usageToSpending())
                                }
                            } else {
                                secondaryBrainStemData.sumByDouble { usage -> usage.totalUnit ?: 0.0 }
                            }) / 60000
                            this.drawCenterCircleLabels(canvas, usageVal, totalUsage)
                        }
                    } else {
                        applicableCostContainer = costContainerList.firstOrNull {
                            indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                    (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                        }
                        // While panning, the value under the ticker is shown; otherwise the live
                        // reading is shown, with 0 when it is null.
                        val usageVal = if(showCutoutOverlay) {
                            brainStemData[indexForAngle(tickerAngle)].totalUnit ?: 0.0
                        } else {
                            realTimeReading ?: 0.0
                        }
                        if (showCutoutOverlay && indexForAngle(tickerAngle) > minuteOfDay()) {
                            this.drawUsageValueText(resources.getString(R.string.dial_future_time_label), canvas)
                        } else {
                            this.drawCurrentDayUsageVal(usageVal, canvas)
                        }
                        drawUsageValueLabel(if (showCutoutOverlay && indexForAngle(tickerAngle) > minuteOfDay()) {
                            ""
                        } else {
                            val touRate = applicableCostContainer?.rateIntervalType
                            ((usageVal / 10) * (touRate?.unitCost ?: costMultiplier)).let {
                                if (showCost) "${it.toInt()} ¢/hr" else {
                                    if (fuelType == FuelType.GAS) "cf" else "WATTS"
                                }
                            }
                        }, canvas)
                    }
                    // While panning with TOU electricity, the bottom line names the rate group,
                    // with "Off Peak" when no container covers the index. Otherwise it shows the
                    // start time, except for future indices when secondary data is shown.
                    if (showCutoutOverlay) {
                        if (touEnabled && fuelType == FuelType.ELECTRICITY) {
                            applicableCostContainer = costContainerList.firstOrNull {
                                indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                        (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                            }
                            drawUsageTime(applicableCostContainer?.rateGroup?.description ?: "Off Peak", canvas)
                        } else {
                            if (indexForAngle(tickerAngle) > minuteOfDay()) {
                                if (!showSecondaryData) {
                                    drawUsageTime(brainStemData[indexForAngle(tickerAngle)].startTime.toDateTime().formatDate(
                                            timeFormat), canvas)
                                }
                            } else {
                                drawUsageTime(brainStemData[indexForAngle(tickerAngle)]
                                        .startTime.toDateTime().formatDate( timeFormat), canvas)
                            }
                        }
                    } else {
                        // When not panning, a null live reading draws no bottom label at all.
                        realTimeReading?.let {
                            if (showSecondaryData) {
                                this.drawUsageTime(resources.getString(R.string.dial_current_time_label_with_secondary_data), canvas)
                            } else if (touEnabled && fuelType == FuelType.ELECTRICITY) {
                                val tou = costContainerList.firstOrNull {
                                    indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                                            (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                                }
                                this.drawUsageTime(tou?.rateGroup?.description ?: "Off-Peak", canvas)
                            } else if (fuelType == FuelType.GAS) {
                                if (syncComplete) {
                                    this.drawUsageTime(resources.getString(R.string.dial_current_time_label), canvas)
                                } else {
                                    this.drawUsageTime("Syncing...", canvas)
                                }
                            } else {
                                this.drawUsageTime(resources.getString(R.string.dial_current_time_label), canvas)
                            }
                        }

                        // Pulse rings appear only for electricity, only when secondary data is
                        // hidden, and only in today's view when not panning.
                        if (!showSecondaryData && fuelType == FuelType.ELECTRICITY) {
                            drawPulseCircle(pulseOuterRingMultiplier, colorPulseOuter, canvas)
                            drawPulseCircle(pulseMiddleRingMultiplier, colorPulseMiddle, canvas)
                            drawPulseCircle(pulseCenterRingMultiplier, colorPulseCenter, canvas)

                        }
                    }
                } else {
                    if (showSecondaryData) {
                        if (showCutoutOverlay) {
                            this.drawCenterCircleLabels(
                                    canvas,
                                    secondaryBrainStemData[indexForAngle(tickerAngle)].totalUnit
                                            ?: 0.0, brainStemData[indexForAngle(tickerAngle)]
                                    .totalUnit ?: 0.0
                            )
                            this.drawUsageTime(
                                    brainStemData[indexForAngle(tickerAngle)]
                                            .startTime.toDateTime().formatDate( timeFormat), canvas
                            )
                        } else {
                            // In cost mode this sums each entry's cost, or its raw totalUnit when
                            // cost is null, then divides by 60000 and converts the result through
                            // usageToSpending.
                            val usageVal = if(showCost) {
                                secondaryBrainStemData.sumByDouble {
                                    it.cost ?: it.totalUnit ?: 0.0
                                }.let { (it / 60000).usageToSpending() }
                            } else {
                                secondaryBrainStemData.sumByDouble { it.totalUnit ?: 0.0 } / 60000
                            }
                            this.drawCenterCircleLabels(canvas, usageVal, totalUsage)
                            this.drawUsageTime("Total", canvas)
                        }
                    } else {
                        if (showCutoutOverlay) {
                            this.drawCenterCircleLabels(canvas, brainStemData[indexForAngle(tickerAngle)].totalUnit
                                    ?: 0.0, null)
                            if (touEnabled) {
                                applicableCostContainer = costContainerList.firstOrNull {
                                    indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt()
                                            ?: 0)..
                                            (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                                }
                                this.drawUsageTime(
                                        applicableCostContainer?.rateGroup?.description ?: "Off Peak",
                                        canvas
                                )
                            } else {
                                this.drawUsageTime(brainStemData[indexForAngle(tickerAngle)]
                                        .startTime.toDateTime().formatDate( timeFormat), canvas)
                            }
                        } else {
                            // Past-day totals come from the caller through totalCost and
                            // totalUsage, not from the list.
                            this.drawCenterCircleLabels(canvas, if (showCost) totalCost else totalUsage, null)
                            if (fuelType == FuelType.GAS) {
                                if (!syncComplete) {
                                    this.drawUsageTime("Syncing...", canvas)
                                } else {
                                    this.drawUsageTime("Total", canvas)
                                }
                            } else {
                                this.drawUsageTime("Total", canvas)
                            }
                        }
                    }
                }
                // Current weather icon above the gas usage value
                if (fuelType == FuelType.GAS) {
                    val iconTopPadding = canvas.centerY(usageValueRect.textSpacing(dpToPx(42f)))
                    val weatherRect = RectF().also {
                        it.set(canvas.centerX() - dpToPx(15f), iconTopPadding,
                                canvas.centerX() + dpToPx(15f), canvas.centerY(usageValueRect.textSpacing(dpToPx(12f))))
                    }
                    weather?.let { model ->
                        model.icon?.let { icon ->
                            val name = icon.getWeatherDrawableResourceName()
                            val resourceId = resources.getIdentifier(name, "drawable", DordavioApp.currentActivity?.packageName)
                            if (resourceId > 0) {
                                val icon = resources.getDrawable(resourceId, null)
                                icon.bounds = Rect().also { weatherRect.roundOut(it) }
                                icon.draw(canvas)
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
        // && binds tighter than ||, so this reads touEnabled && (showCutoutOverlay || isToday). A
        // covering container with rateGroupingId 3 shows three high-peak icons, any other covering
        // container shows none, and no container shows the off-peak icon.
        if (touEnabled && showCutoutOverlay || isToday && touEnabled) {
            val container = costContainerList.firstOrNull {
                indexForAngle(tickerAngle) in (it.rateIntervalType?.applicability?.start?.toInt() ?: 0)..
                        (it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
            }
            if (container != null) {
                if (container.rateGroupingId == 3) {
                    this.drawHighPeakIcons(canvas)
                }
            } else {
                this.drawOffPeakIcons(canvas)
            }
        }
    }

    /**
     * Draws the main value, then a subheading derived from it, then an optional whole-home line.
     * While panning the subheading is a cents-per-hour rate in cost mode or a unit name otherwise;
     * when not panning it is blank in cost mode and the fuel's unit otherwise.
     */
    private fun drawCenterCircleLabels(canvas: Canvas, usageVal: Double, wholeHomeVal: Double?) {
        this.drawUsageVal(usageVal, canvas)
        val subHeading = if (showCutoutOverlay) {
            if (showCost) {
                val touRate = if (touEnabled) applicableCostContainer?.rateIntervalType else null
                ((usageVal / 10) * (touRate?.unitCost ?: costMultiplier)).let { "${it.toInt()} ¢/hr" }
            } else {
                if (fuelType == FuelType.GAS) "cf" else "WATTS"
            }
        } else {
            when (showCost) {
                true -> ""
                false -> fuelType.unitAbbreviation
            }
        }
        this.drawUsageValueLabel(subHeading, canvas)
        // The whole-home suffix is "w" while panning and the electricity unit otherwise.
        wholeHomeVal?.let { totalWholeHome ->
            this.drawWholeHomeUsageValue(totalWholeHome.formatUsage(suffix = if (showCutoutOverlay) "w" else FuelType.ELECTRICITY.unitAbbreviation), canvas)
        }
    }

    /**
     * While panning, values are rounded whole numbers with thousands separators (isWatts). Cost
     * mode outside a pan uses costString, whose receiver here is never null, so the 0.0 fallback
     * is not read.
     */
    private fun drawUsageVal(usageVal: Double, canvas: Canvas) {
        val usage = if (this.showCutoutOverlay) {
            usageVal.formatUsage(suffix = if (showCost) "w" else null, isWatts = true)
        } else {
            if (showCost) {
                usageVal.costString(0.0)
            } else {
                usageVal.formatUsage(if (this.showCost) getCurrencySymbol() else null)
            }
        }
        this.drawUsageValueText(usage, canvas)
    }


    /**
     * Always rounds to a whole number. In cost mode a unit is added: 1234.6 on electricity gives
     * "1,235 w".
     */
    private fun drawCurrentDayUsageVal(usageVal: Double, canvas: Canvas) {
        val unit = if (this.showCost) {
            if (fuelType == FuelType.ELECTRICITY) "w" else "cf"
        } else {
            null
        }
        val usage = usageVal.formatUsage(suffix = unit, isWatts = true)
        this.drawUsageValueText(usage, canvas)
    }

    /**
     * Draws three icons in a row: one centred, one to the left and one to the right, each
     * separated by peakIconSpacing and placed 10 dp below the gauge rect's top. gaugeRectF is
     * refreshed only when the gauge branch runs, so while panning its last value is reused.
     */
    private fun drawHighPeakIcons(canvas: Canvas) {
        val iconTop = (this.gaugeRectF.top + dpToPx(6f) + dpToPx(4f)).toInt()
        highPeakDrawable.setBounds(canvas.centerX(-(peakIconSize / 2)).toInt(), iconTop, canvas.centerX(peakIconSize / 2).toInt(), iconTop + peakIconSize.toInt())
        highPeakDrawable.draw(canvas)
        highPeakDrawable.setBounds(canvas.centerX(-((peakIconSize / 2) + peakIconSpacing + peakIconSize)).toInt(), iconTop, canvas.centerX(-((peakIconSize / 2) + peakIconSpacing)).toInt(), iconTop + peakIconSize.toInt())
        highPeakDrawable.draw(canvas)
        highPeakDrawable.setBounds(canvas.centerX((peakIconSize / 2) + peakIconSpacing).toInt(), iconTop, canvas.centerX(((peakIconSize / 2) + peakIconSpacing + peakIconSize)).toInt(), iconTop + peakIconSize.toInt())
        highPeakDrawable.draw(canvas)
    }

    /**
     * Two icons placed symmetrically either side of centre, peakIconSpacing apart.
     */
    private fun drawMidPeakIcons(canvas: Canvas) {
        val iconTop = (this.gaugeRectF.top + dpToPx(6f) + dpToPx(4f)).toInt()
        midPeakDrawable.setBounds(canvas.centerX(-((peakIconSpacing / 2) + peakIconSize)).toInt(), iconTop, canvas.centerX(-(peakIconSpacing / 2)).toInt(), iconTop + peakIconSize.toInt())
        midPeakDrawable.draw(canvas)
        midPeakDrawable.setBounds(canvas.centerX(peakIconSpacing / 2).toInt(), iconTop, canvas.centerX((peakIconSpacing / 2) + peakIconSize).toInt(), iconTop + peakIconSize.toInt())
        midPeakDrawable.draw(canvas)
    }

    private fun drawOffPeakIcons(canvas: Canvas) {
        val iconTop = (this.gaugeRectF.top + dpToPx(6f) + dpToPx(4f)).toInt()
        offPeakDrawable.setBounds(canvas.centerX(-(peakIconSize / 2)).toInt(), iconTop, canvas.centerX(peakIconSize / 2).toInt(), iconTop + peakIconSize.toInt())
        offPeakDrawable.draw(canvas)
    }

    /**
     * Measures with the value paint into usageValueRect, replacing the main value's bounds that
     * later labels in the same frame offset from. It is drawn at the inner radius times sin 48°
     * below centre, plus half the text height.
     */
    private fun drawWholeHomeUsageValue(wholeHomeUsageValueText: String, canvas: Canvas) {
        usageValueTextPaint.getTextBounds(wholeHomeUsageValueText, 0, wholeHomeUsageValueText.length, usageValueRect)
        canvas.drawText(wholeHomeUsageValueText, canvas.centerX(),
                canvas.centerY() + innerCircleRadius * sin(Math.toRadians(48.0)).toFloat() + usageValueRect.halfHeight(),
                wholeHomeUsageValueTextPaint)
    }

    /**
     * Placed one measured value height plus 4 dp below centre, so drawUsageValueText must run
     * earlier in the frame.
     */
    private fun drawUsageValueLabel(usageLabel: String, canvas: Canvas) {
        usageValueLabelTextPaint.getTextBounds(usageLabel, 0, usageLabel.length, usageValueLabelRect)
        canvas.drawText(usageLabel, canvas.centerX(),
                canvas.centerY(usageValueRect.height() + dpToPx(4f)), usageTimeLabelTextPaint)
    }

    /**
     * Drawn with usageValueLabelTextPaint, whose colour drawUsageCenterCircle switches for future
     * indices.
     */
    private fun drawUsageTime(timeVal: String, canvas: Canvas) {
        usageTimeLabelTextPaint.getTextBounds(timeVal, 0, timeVal.length, usageValueLabelRect)
        canvas.drawText(timeVal, canvas.centerX(),
                canvas.centerY(usageValueRect.textSpacing(dpToPx(2f))), usageValueLabelTextPaint)
    }

    /**
     * Baseline 4 dp below centre. The measured bounds are kept for the labels placed beneath it.
     */
    private fun drawUsageValueText(value: String, canvas: Canvas) {
        usageValueTextPaint.getTextBounds(value, 0, value.length, usageValueRect)
        canvas.drawText(value, canvas.centerX(), canvas.centerY() + dpToPx(4f), usageValueTextPaint)
    }

    /**
     * A ring's radius is the state icon width times the multiplier: with a 48 px icon the centre
     * ring is 12 px and a full 0.75 outer pulse is 36 px.
     */
    private fun drawPulseCircle(ringMultiplier: Float, ringColor: Int, canvas: Canvas) {
        val centerX = dialStateIconRect.centerX()
        val centerY = dialStateIconRect.centerY()
        val radius = dialStateIconRect.width() * ringMultiplier
        dialPulsePaint.color = ringColor
        canvas.drawCircle(centerX, centerY, radius, dialPulsePaint)
    }

    /**
     * The title is drawn at the centre and the prefix below it, spaced from the title's bounds.
     * States with a drawable show that icon; the others show the spinner arc.
     */
    private fun drawInnerCircleContents(dialState: DialState, canvas: Canvas) {
        errorLabelTextPaint.getTextBounds(dialState.title, 0, dialState.title.length, errorLabelRect)
        canvas.drawText(dialState.title, canvas.centerX(), canvas.centerY(), errorLabelTextPaint)
        errorLabelPrefixTextPaint.getTextBounds(dialState.prefix, 0, dialState.prefix.length, errorLabelPrefixRect)
        canvas.drawText(dialState.prefix, canvas.centerX(),
                canvas.centerY(errorLabelRect.textSpacing(errorTextMarginTop)), errorLabelPrefixTextPaint)
        dialState.drawableResource?.let {
            dialStateDrawable = resources.getDrawable(it, null)
            dialStateDrawable.bounds = Rect().also { rect -> dialStateIconRect.roundOut(rect) }
            dialStateDrawable.draw(canvas)
        } ?: drawProgressBar(canvas)
    }

    private fun drawProgressBar(canvas: Canvas) {
        spinnerPaint.shader = SweepGradient(dialStateIconRect.centerX(), dialStateIconRect.centerY(), progressBarColors, null)
        // A 315° arc starting at 45° leaves a 45° gap, so the sweep-gradient colours read as a
        // spinner.
        spinnerPath.addArc(dialStateIconRect, 45f, 315f)
        canvas.drawPath(spinnerPath, spinnerPaint)
    }

    private fun drawWeather(canvas: Canvas) {
        drawWeatherOverlay(canvas)
        getChunkedHourlyList()?.let { chunkedHourlyList ->
            chunkedHourlyList.forEachIndexed { index, hourlyWeather ->
                drawWeatherGuideLine(canvas, index)
                drawWeatherText(canvas, formatWeatherValue(hourlyWeather.averageTemp) + tempUnit(), index, chunkedHourlyList.size)
            }
        }
    }

    private fun drawWeatherGuideLine(canvas: Canvas, index: Int) {
        // 12 two-hour chunks give one guide every 30°, with the first at -90° (the top).
        val angle = index / 12.0 * 360 - 90
        val length = radius().toDouble() - outerRimWidth - innerCircleRadius
        drawLineFromInnerCircle(canvas, angle, length, weatherGuideLinesPaint)
    }

    private fun drawWeatherText(canvas: Canvas, text: String, index: Int, size: Int) {
        val angleDifference = 360.0 / size
        canvas.drawPoint(radius(), radius(), weatherTextPaint)
        // Each temperature sits in the middle of its wedge, radially halfway between the inner
        // circle and the rim.
        val point = pointFromAngleAndDistance(PointF(radius(), radius()), (index * angleDifference + angleDifference / 2) % 360, (radius() - outerRimWidth + innerCircleRadius) / 2.0)
        // measureText centres the string horizontally on the point.
        canvas.drawText(text, point.x - weatherTextPaint.measureText(text) / 2, point.y, weatherTextPaint)
    }

    /**
     * The grey background arc is drawn first, then the coloured sweep over it, both from 110°. The
     * coloured sweep is drawn only when there is a live reading, and uses the solar palette for
     * negative readings.
     */
    private fun drawGauge(canvas: Canvas) {
        gaugeBackgroundPath.reset()
        gaugeBackgroundPath.addArc(gaugeRectF, gaugeBackgroundStartingAngle, gaugeBackgroundSweepingAngle)
        canvas.drawPath(gaugeBackgroundPath, gaugeBackgroundPaint)
        gaugeGradientPath.reset()
        gaugeGradientPath.addArc(gaugeRectF, gaugeBackgroundStartingAngle, gaugeGradientSweepGradient)
        realTimeReading?.let {
            gaugeGradientPaint.shader = SweepGradient(
                    gaugeRectF.centerX(), gaugeRectF.centerY(), if ((realTimeReading ?: 0.0) < 0.0) {
                gaugeSolarColorList
            } else {
                gaugeColorList
            }, null)
            canvas.drawPath(gaugeGradientPath, gaugeGradientPaint)
        }
    }

    /**
     * Angle 0 points straight down and 90 points left, so angles run clockwise from the bottom,
     * unlike the canvas's 0-at-right convention.
     */
    private fun pointFromAngleAndDistance(startingPoint: PointF, angle: Double, distance: Double) = PointF(
            startingPoint.x - (sin(Math.toRadians(angle)) * distance).toFloat(),
            startingPoint.y + (cos(Math.toRadians(angle)) * distance).toFloat())

    private fun drawDataLines(canvas: Canvas, data: MutableList<DomainUsage>) {
        data.forEachIndexed { index, domainUsage ->
            drawDataLine(domainUsage.totalUnit ?: 0.0, canvas, index)
        }
    }

    /**
     * The colour is interpolated by the value's share of max. Gas uses green then red around
     * colorChangeIndex when a target is set, and orange otherwise. Electricity is grey under
     * secondary data, uses the solar colours for negative values, the covering rate colour with
     * TOU, and target green/red without it.
     */
    private fun drawDataLine(value: Double, canvas: Canvas, index: Int) {
        val ratio = (Math.abs(value) / max).toFloat()
        val color = if (fuelType == FuelType.GAS) {
            usageTarget?.let { target ->
                if (target.isSet) {
                    if (index <= colorChangeIndex) {
                        interpolateColor(ratio, lightGreen, lightGreenThreeShadesDarker)
                    } else {
                        interpolateColor(ratio, lightRed, lightRedThreeShadesDarker)
                    }
                } else {
                    interpolateColor(ratio, gasOrange, gasOrangeThreeShadesDarker)
                }
            } ?: interpolateColor(ratio, gasOrange, gasOrangeThreeShadesDarker)
        } else {
            if (showSecondaryData) {
                grey
            } else if (value < 0) {
                interpolateColor(ratio, solarStart, solarEnd)
            } else {
                if (touEnabled) {
                    val userRateContainer = costContainerList.firstOrNull { index in
                        (it.rateIntervalType?.applicability?.start?.toInt()
                                ?: 0)..(it.rateIntervalType?.applicability?.end?.toInt() ?: 0)
                    }
                    userRateContainer?.getTouColor()?.let {
                        val color = Color.parseColor(it)
                        interpolateColor(ratio, color, color.darken(0.15f))
                    }
                            ?: interpolateColor(ratio, defaultOffPeakColor, defaultOffPeakColorThreeShadesDarker)
                } else {
                    if (index <= colorChangeIndex)
                        interpolateColor(ratio, lightGreen, lightGreenThreeShadesDarker)
                    else
                        interpolateColor(ratio, lightRed, lightRedThreeShadesDarker)
                }
            }
        }

        val angle = dataAngles.getValue(index)
        // Lengths use the absolute value, so negative values point outward like positive ones, and
        // they are capped at the span between the inner circle and the rim.
        val length = Math.min((radius() - innerCircleRadius - outerRimWidth).toDouble(), Math.abs(lengthForValue(Math.abs(value))))
        dataLinesPaint.color = color
        drawLineFromInnerCircle(canvas, angle, length, dataLinesPaint)
    }

    private fun drawSecondaryDataLines(canvas: Canvas, data: MutableList<DomainUsage>) {
        data.forEachIndexed { index, domainUsage ->
            drawSecondaryDataLine(domainUsage.totalUnit ?: 0.0, canvas, index)
            if (showLogs) {
                Log.i("DIAL", "index=$index, value=${domainUsage.totalUnit ?: 0.0}, angle=${dataAngles.getValue(index)}, length=${lengthForValue(
                        domainUsage.totalUnit ?: 0.0)}")
            }
        }
    }

    private fun drawSecondaryDataLine(value: Double, canvas: Canvas, index: Int) {
        val ratio = (Math.abs(value) / max).toFloat()
        val color = interpolateColor(ratio, filterColor, filterColorThreeShadesDarker)

        val angle = dataAngles.getValue(index)
        // Unlike primary lines, secondary lengths are not capped at the radial span.
        val length = Math.abs(lengthForValue(value))
        secondaryDataLinesPaint.color = color


        drawLineFromInnerCircle(canvas, angle, length, secondaryDataLinesPaint)
    }

    /**
     * The ticker's length follows the value under it, taken from the secondary list when that is
     * shown. The dots are drawn at the line's outer tip, which generateLineFromInnerCircle stores
     * in left/top.
     */
    private fun drawTicker(canvas: Canvas) {
        val generatedLine = if(showSecondaryData) {
            generateLineFromInnerCircle(tickerAngle, lengthForValue(Math.abs(secondaryBrainStemData[indexForAngle(tickerAngle)].totalUnit
                    ?: 0.0)))
        } else {
            generateLineFromInnerCircle(tickerAngle, lengthForValue(Math.abs(brainStemData[indexForAngle(tickerAngle)].totalUnit
                    ?: 0.0)))
        }
        canvas.drawLine(generatedLine.left, generatedLine.top, generatedLine.right, generatedLine.bottom, tickerPaint)
        canvas.drawCircle(generatedLine.left, generatedLine.top, dpToPx(3.4f), innerCircleShadow)
        canvas.drawCircle(generatedLine.left, generatedLine.top, dpToPx(3f), tickerCirclePaint)
        canvas.drawCircle(generatedLine.left, generatedLine.top, dpToPx(3f), tickerCircleBorderPaint)
    }

    private fun drawCutoutOverlay(canvas: Canvas) {
        val cutoutRect = RectF(outerRimWidth,
                outerRimWidth,
                measuredWidth - outerRimWidth,
                measuredHeight - outerRimWidth)
        // The 320° wedge starts 20° past the ticker and ends 20° before it, leaving a 40° window
        // centred on the ticker.
        canvas.drawArc(cutoutRect, (tickerAngle + ((360 - cutoutOverlaySweepingAngle) / 2)).toFloat(),
                (cutoutOverlaySweepingAngle), true, cutoutOverlayPaint)
    }

    private fun drawWeatherOverlay(canvas: Canvas) {
        getChunkedHourlyList()?.let { hourlyWeather ->
            val data = hourlyWeather.map { toTemperatureColor(it.averageTemp.toInt()) }.plus(toTemperatureColor(hourlyWeather.first().averageTemp.toInt())).toIntArray()
            val angle = tickerAngle.toFloat()
            weatherOverlayPaint.shader = SweepGradient(radius(), radius(), data, null)
            canvas.drawArc(weatherOverlayRect, angle, 360f, true, weatherOverlayPaint)
        }
    }

    /**
     * Averages each pair of hours with integer division: hours 0 and 1 give hour index 0, and
     * temperatures 70.6 and 71.4 give (70 + 71) / 2 = 70. An odd final single-hour chunk is still
     * divided by 2.
     */
    private fun getChunkedHourlyList() =
            weather?.hourlyWeather?.chunked(2)?.map { set ->
        HourlyWeather(set.fold(0) { acc, hourlyWeather -> acc + hourlyWeather.hourIndex } / 2,
                set[0].icon,
                (set.fold(0) { acc, hourlyWeather -> acc + hourlyWeather.averageTemp.toInt() } / 2).toDouble())
    }

    private fun drawRingLabels(canvas: Canvas) {
        sunRiseDrawable.bounds = getRingIconBounds(-90.0)
        sunSetDrawable.bounds = getRingIconBounds(90.0)
        sunRiseDrawable.draw(canvas)
        sunSetDrawable.draw(canvas)
        ringFlags.forEach { ringFlag ->
            ringFlagPath.reset()
            // Each flag's text runs along a 10° arc that starts 7.5° before its angle.
            ringFlagPath.addArc(ringOval, ringFlag.angle - STARTING_FLAG_ANGLE_OFFSET, SWEEPING_FLAG_ANGLE_OFFSET)
            ringFlagTextPaint.getTextBounds(ringFlag.time, 0, ringFlag.time.length, ringFlagTextRect)
            canvas.drawTextOnPath(ringFlag.time, ringFlagPath, ringFlagTextRect.halfWidth(),
                    ringFlagTextRect.halfHeight(), ringFlagTextPaint)
        }
        ringFlagPath.reset()
        // A negative sweep runs the path counter-clockwise, so text on the lower half of the ring
        // reads left to right instead of upside down.
        ringFlagPath.addArc(ringOval, 90 - 37.5f, -10f)
        ringFlagTextPaint.getTextBounds("9 PM", 0, "9 PM".length, ringFlagTextRect)
        canvas.drawTextOnPath("9 PM", ringFlagPath, ringFlagTextRect.halfWidth(),
                ringFlagTextRect.halfHeight(), ringFlagTextPaint)

        ringFlagPath.reset()
        ringFlagPath.addArc(ringOval, 180 - 37.5f, -10f)
        ringFlagTextPaint.getTextBounds("3 AM", 0, "3 AM".length, ringFlagTextRect)
        canvas.drawTextOnPath("3 AM", ringFlagPath, ringFlagTextRect.halfWidth(),
                ringFlagTextRect.halfHeight(), ringFlagTextPaint)
    }

    /**
     * A square of side twice the rim width, centred on the rim's midline at the given angle.
     */
    private fun getRingIconBounds(angle: Double): Rect = Rect(
            getRingFlagsPosition(angle).x - outerRimWidth.toInt(),
            getRingFlagsPosition(angle).y - outerRimWidth.toInt(),
            getRingFlagsPosition(angle).x + outerRimWidth.toInt(),
            getRingFlagsPosition(angle).y + outerRimWidth.toInt()
    )

    private fun getRingFlagsPosition(angle: Double): Point {
        // The two cosine terms add up to cos * (radius - outerRimWidth / 2), putting the point on
        // the middle of the rim.
        val x = radius() + cos(Math.toRadians(angle)) * innerCircleRadius + cos(Math.toRadians(angle)) * (radius() - outerRimWidth / 2 - innerCircleRadius)
        val y = radius() + sin(Math.toRadians(angle)) * innerCircleRadius + sin(Math.toRadians(angle)) * (radius() - outerRimWidth / 2 - innerCircleRadius)
        return Point(x.toInt(), y.toInt())
    }


    /**
     * Returns the outer tip in left/top and the start on the inner circle in right/bottom; this is
     * a packed pair of points, not a real rectangle.
     */
    private fun generateLineFromInnerCircle(angle: Double = -90.0, length: Double = 0.0): RectF {
        val startX = radius() + cos(Math.toRadians(angle)) * innerCircleRadius
        val startY = radius() + sin(Math.toRadians(angle)) * innerCircleRadius
        val stopX = startX + cos(Math.toRadians(angle)) * length
        val stopY = startY + sin(Math.toRadians(angle)) * length

        return RectF(stopX.toFloat(), stopY.toFloat(), startX.toFloat(), startY.toFloat())
    }

    private fun drawLineFromInnerCircle(canvas: Canvas, angle: Double = -90.0, length: Double = 0.0, paint: Paint) {
        val generatedLine = generateLineFromInnerCircle(angle, length)
        canvas.drawLine(generatedLine.left, generatedLine.top, generatedLine.right, generatedLine.bottom, paint)
    }

    /**
     * Draws a line from the dial's centre outward by length at the given angle, measured from the
     * right.
     */
    private fun drawLineFromCenter(canvas: Canvas, angle: Double = -90.0, length: Float = 0f, paint: Paint) {
        val stopX = (radius() + cos(Math.toRadians(angle)) * length).toFloat()
        val stopY = (radius() + sin(Math.toRadians(angle)) * length).toFloat()
        canvas.drawLine(radius(), radius(), stopX, stopY, paint)
    }

    companion object {
        const val STARTING_FLAG_ANGLE_OFFSET = 7.5f
        const val SWEEPING_FLAG_ANGLE_OFFSET = 10f
    }

}
