/*
 * Draws an interactive bar chart of energy usage or cost per period. The chart can add a dashed
 * budget line with a tappable icon, stacked time-of-use segments, hatched estimate areas, an
 * overlay of disaggregated bars, high and low temperature lines, a fading value flag over the
 * selected bar, and axis labels. Callers load data through setBarChartData, showDissag and the
 * public properties, each of which invalidates or is followed by a redraw. onDraw then runs
 * drawRects first, because it recomputes the plot rectangle and every bar's barRectF. The axes,
 * flag, budget icon, temperature lines and the touch hit test all read that shared layout
 * afterwards.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Shader.TileMode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt

import com.dordavio.blueprint.R
import com.dordavio.blueprint.commons.units.UnitLocale
import com.dordavio.blueprint.rewrite.core.currencyCode
import com.dordavio.blueprint.rewrite.core.toKwH
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.util.getChartBarColor
import com.dordavio.blueprint.rewrite.mvi.weather.domain.fahrenheitToCelsius
import com.dordavio.blueprint.rewrite.usage.getCurrencySymbol
import com.dordavio.blueprint.rewrite.usage.scaleToMaxVal
import com.dordavio.blueprint.rewrite.usage.usageToSpending

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Fraction handed to alphaInt in init for the x-axis label paint, so dates are drawn at 54% of
 * full opacity when no per-bar alpha overrides it.
 */
const val dateAlpha = 0.54f

/**
 * The chart is its own touch listener: init registers it with setOnTouchListener(this), so every
 * touch reaches onTouch and is checked against the bar rectangles laid out by the last draw.
 */
@Suppress("TooManyFunctions", "LargeClass")
class BarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnTouchListener {
    /**
     * When true and filter mode is off, bars with a positive value are filled with time-of-use
     * colours and their remaining segments are stacked on top. When false, the over and under
     * budget colours are used.
     */
    var touEnabled = true
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Fallback colour for any time-of-use bar or segment whose touPeakColor is null.
     */
    private val defaultTouColor = context.getColor(R.color.touOffElectricityTopGradient)

    private val touBarPaint = Paint().apply { isAntiAlias = true }

    private val graphicMedium = ResourcesCompat.getFont(context, R.font.graphik_medium_app)
    private val graphicRegular = ResourcesCompat.getFont(context, R.font.graphik_regular_app)
    private val graphicSemiBold = ResourcesCompat.getFont(context, R.font.graphik_semibold_app)

    /**
     * Starts empty and is filled only by the fuelType setter. Kotlin does not run a custom setter
     * for the declared initial value, so until fuelType is assigned the top y-axis label in usage
     * mode is blank.
     */
    private var energyUnits = ""
    /**
     * Bars whose value is zero or negative (solar export) use these two colours as their gradient
     * instead of the usage colours.
     */
    private val solarShade = context.getColor(R.color.solar_gradient_start)
    private val solarShadeThreeShadesDarker = context.getColor(R.color.solar_gradient_end)

    /**
     * 2dp. It sets the height of the placeholder bar drawn when an estimate exists but no value,
     * the overlap removed between stacked segments, and the radius of the dots that replace
     * skipped x-axis labels.
     */
    private val barChartSpacing = dpToPx(2f)
    /**
     * Set by showDissag and used for disaggregated bars only when touEnabled is false; with
     * touEnabled they take the time-of-use peak colour instead.
     */
    private var filterSelectedTopGradient: Int = 0
    private var filterSelectedBottomGradient: Int = 0

    /**
     * Assigning this property does not redraw; showCost(Boolean) and setBarChartData both set it
     * and then invalidate.
     */
    var showCost: Boolean = false
    /**
     * showDissag turns this on exactly when it receives a non-empty list. In that mode the main
     * bars are painted white at 30% alpha as a backdrop for the disaggregated bars drawn over
     * them.
     */
    var filterModeEnabled: Boolean = false

    /**
     * Every assignment, even of the same value, redraws and restarts the flag fade. The setter
     * cancels a running fade, resets alpha to 1 and starts the animator again, then reports the
     * index through onIndexChanged. Values above bars.lastIndex make onDraw skip all drawing.
     */
    var selectedIndex = 0
        set(value) {
            field = value
            invalidate()
            if (miniFlagAnimator.isRunning) {
                miniFlagAnimator.cancel()
            }
            setMiniFlagAlpha(1f)
            miniFlagAnimator.start()
            onBarIndexListener.onIndexChanged(value)
        }

    /**
     * Fraction of the view height at which the plot's bottom edge sits. Example: a measured height
     * of 400 with animatingRect.bottom at 384 gives 0.96. Before the first draw, or while
     * unmeasured, it returns ANIMATE_TO_BOTTOM_MULTIPLIER (0.90).
     */
    val bottomRatio: Float
        get() = if (animatingRect.bottom.toInt() != 0 && measuredHeight != 0) {
            animatingRect.bottom / measuredHeight
        } else {
            ANIMATE_TO_BOTTOM_MULTIPLIER
        }

    fun showCost(show: Boolean) {
        showCost = show
        invalidate()
    }

    /**
     * Switches the y-axis to fixed temperature labels and enables the high and low temperature
     * lines built from barChartWeatherList in onDraw.
     */
    var showWeather: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Besides storing the value, the setter replaces the under-budget gradient pair with the
     * fuel's chart colours and sets the unit label used on the y-axis.
     */
    var fuelType: FuelType = FuelType.ELECTRICITY
        set(value) {
            field = value
            setUnderBudgetBarColor(value.getChartBarColor(context))
            energyUnits = field.unitAbbreviation
            invalidate()
        }

    /**
     * Defaults to a listener whose callbacks do nothing, so the selection setter and onTouch can
     * call it unconditionally.
     */
    var onBarIndexListener: SimpleOnBarIndexListener = SimpleOnBarIndexListener()

    // The locale's own symbol and code, or the generic ones where the locale names no country.
    private val currency = getCurrencySymbol()

    /**
     * Shown as the top y-axis label in cost mode, where the energy unit appears otherwise.
     */
    private val currencyCode = currencyCode()

    /**
     * Week labels use 8sp and all others 10sp. The setter also picks the plot's top multiplier;
     * both dayPeriodTopMultiplier and otherPeriodTopMultiplier hold 0.1, so every period puts the
     * plot top at 10% of the view's bottom coordinate. It does not invalidate, but setBarChartData
     * does.
     */
    var periodSelection = PeriodSelection.DAY_OVER_DAY
        set(value) {
            field = value
            if (field == PeriodSelection.WEEK_OVER_WEEK) {
                xAxisTextPaint.textSize = sp(8f)
            } else {
                xAxisTextPaint.textSize = sp(10f)
            }
            animatingTopMultiplier = when (value) {
                PeriodSelection.DAY_OVER_DAY -> dayPeriodTopMultiplier
                else -> otherPeriodTopMultiplier
            }
        }

    /**
     * Used only on API 26 and above, where onTouch sends a short one-shot vibration each time the
     * finger moves onto a different bar.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * The icon sits in a column to the right of the plot. drawRects takes iconSize plus two
     * iconMargin widths off the plot's right edge to leave room for it.
     */
    private val iconSize = dpToPx(13f)
    private val iconCircle = dpToPx(10f)
    private val iconMargin = dpToPx(12f)
    /**
     * Its bounds are set in drawYAxis on every draw and read by usageTargetBounds, so the tap
     * target follows the budget line after each redraw.
     */
    private val budgetIconDrawable: Drawable = resources.getDrawable(R.drawable.ic_budget_graph, null)
    private val budgetIconCirclePaint = Paint()

    /**
     * Drives the mini flag's alpha from 1 to 0. init adds a 1000ms start delay, a 500ms duration
     * and an accelerating interpolator, so the flag stays solid for a second after each selection
     * and then fades out.
     */
    private val miniFlagAnimator = ValueAnimator.ofFloat(1f, 0f)

    /**
     * barSpacingMultiplier is passed to each Bar's left() when laying out rectangles. denominator
     * sets how many bars share one x-axis label: with 2 for months, only even indices get text and
     * odd ones get a dot unless selected. verticalFlag decides whether the value flag is drawn
     * above the selected bar, which is never the case for days.
     */
    enum class PeriodSelection(val barSpacingMultiplier: Float, val denominator: Int, val verticalFlag: Boolean) {
        DAY_OVER_DAY(0.75f, 1, false),
        WEEK_OVER_WEEK(0.7f, 1, true),
        MONTH_OVER_MONTH(0.65f, 2, true),
        BILL_OVER_BILL(0.7f, 1, true)
    }

    /**
     * Replaced in full by setBarChartData. Each bar's barRectF is rewritten during drawing and
     * later read by the axes, flag and touch handling.
     */
    val bars = mutableListOf<BarStack>()
    /**
     * Matched to bars by index. onDraw ignores entries beyond bars.size and leaves out of the
     * lines any entry whose scale factor is not above zero.
     */
    val barChartWeatherList = mutableListOf<BarWeather>()

    /**
     * Matched by index to bars in filter mode. Each entry is laid out with bars.size so it sits
     * exactly over its main bar.
     */
    var dissagBars = mutableListOf<BarStack>()

    /**
     * budgetScale is the budget's fraction of the plot height and budgetValue the target in
     * display units. setBarChartData sets both or clears both to null. Until then they hold 1.0
     * and 0.0, which would put the budget line at the plot top.
     */
    private var budgetScale: Double? = 1.0
    private var budgetValue: Double? = 0.0

    /**
     * Index of the bar under the finger during a gesture, or -1 when no gesture is active. It
     * suppresses repeat callbacks and vibrations while the finger stays on the same bar.
     */
    private var touchedBarIndex = -1

    /**
     * Left margin of the plot reserved for the y-axis labels. drawRects offsets the plot by it and
     * Bar layout functions receive it too.
     */
    private val yAxisWidth = dpToPx(40f)
    private var yAxisRect = RectF()
    private var yAxisLabelMarginRight = dpToPx(8f)
    /**
     * Scratch rectangle reused for measuring every axis label. Each measurement overwrites the
     * previous one, so a label must be measured right before it is drawn.
     */
    private val budgetTextRect = Rect()

    private val xAxisHeight = dpToPx(16f)
    private val xAxisLabelTopMargin = dpToPx(8f)

    /**
     * Plot area recomputed at the start of every drawRects. Example: clip bounds 0,0,1000,500 with
     * multiplier 0.1 give top 50 and bottom 500 minus 16dp. The filter rectangle receives
     * identical values.
     */
    private var animatingRect = RectF(0f, 0f, 0f, 0f)
    private var filterAnimatingRect = RectF(0f, 0f, 0f, 0f)
    /**
     * Fraction of the clip bottom that becomes the plot top. It is 0.4 until periodSelection or
     * animateTop changes it.
     */
    private var animatingTopMultiplier = 0.4f
    private var dayPeriodTopMultiplier = 0.1f
    private var otherPeriodTopMultiplier = 0.1f

    private val highTempPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = dpToPx(1.5f)
        color = context.color(R.color.temp_high)
    }
    private val lowTempPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = dpToPx(1.5f)
        color = context.color(R.color.temp_low)
    }

    private val canvasOverlayPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }
    /**
     * Colour that onDraw fills the whole canvas with before drawing anything else.
     */
    private val canvasOverlayColor = ContextCompat.getColor(context, android.R.color.transparent)
    /**
     * Painted over each bar's own rectangle after the estimate hatch, so the hatching shows only
     * above the bar's top.
     */
    private val estimateOverlayPaint = Paint().apply {
        color = context.color(R.color.background_bottom_gradient)
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Their colour and alpha are rewritten for each bar in drawRects before the draw helpers read
     * them. Values left by one bar can carry into the next wherever a branch does not set them.
     */
    private var overBudgetPaint = Paint().apply { isAntiAlias = true }
    private var underBudgetPaint = Paint().apply { isAntiAlias = true }

    /**
     * Fills the thin placeholder bar drawn when a bar has an estimate but its value is null or
     * zero.
     */
    private val disabledBarPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = context.color(R.color.icon_color_primary)
    }

    /**
     * Its gradient shader is rebuilt for every disaggregated bar from that bar's own top and
     * bottom.
     */
    private val selectedFilterPaint = Paint()

    /**
     * Dashed 2px on and 10px off with round caps. init later replaces its colour, alpha (0.5) and
     * stroke width from the styled attributes.
     */
    private val budgetPathPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.WHITE
        alpha = alphaInt(0.7f)
        strokeCap = Paint.Cap.ROUND
        pathEffect = DashPathEffect(floatArrayOf(2f, 10f), 0f)
    }

    private val flagPathPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }

    /**
     * Fills the small dots drawn under bars whose x-axis label is skipped. Alpha is set per bar so
     * the selected one stands out.
     */
    private val monthCirclePaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val flagDividerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2f
        alpha = alphaInt(0.3f)
    }

    /**
     * Thin baseline along the plot bottom. Alpha is set after colour because setting a colour also
     * replaces the paint's alpha.
     */
    private val barChartBottomPathPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.barChartBottomPathColor)
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 2f
        alpha = alphaInt(0.15f)
    }

    private val flagContainerPaint = Paint().apply { isAntiAlias = true }

    /**
     * Text sizes given in these paint blocks are replaced in init by the styled dimension values.
     * init appears after all property initializers, so Kotlin runs it last.
     */
    private val flagDateTextPaint = TextPaint().apply {
        textSize = sp(12f)
        typeface = graphicMedium
        isAntiAlias = true
        color = Color.WHITE
    }

    private val flagValueTextPaint = TextPaint().apply {
        textSize = sp(12f)
        typeface = graphicMedium
        isAntiAlias = true
        color = Color.WHITE
    }

    private val flagEstimateTextPaint = TextPaint().apply {
        textSize = sp(13f)
        typeface = graphicMedium
        isAntiAlias = true
        color = Color.WHITE
        alpha = alphaInt(0.7f)
    }

    /**
     * Colour, typeface, size and alpha all come from init.
     */
    private val yAxisTextPaint = TextPaint()
    /**
     * Size and colour come from init. Each periodSelection assignment then overrides the size with
     * 8sp or 10sp, and drawXAxis resets alpha per bar.
     */
    private var xAxisTextPaint = TextPaint().apply {
        typeface = graphicSemiBold
    }

    private val highTempPath = Path()
    private val lowTempPath = Path()
    private val budgetPath = Path()
    private val flagPath = Path()
    private val flagDividerPath = Path()
    private val barChartBottomPath = Path()

    /**
     * Corner radius of the bar shapes. Several draw helpers extend a bar's bottom by half of it
     * before clipping to shape the lower corners.
     */
    private val radius = dpToPx(4f)
    private val flagRadius = dpToPx(2f)
    private val spacing = dpToPx(8f)

    /**
     * Reused every draw for the flag's background and for the measured text bounds.
     */
    private val miniFlagBackgroundRect = Rect()
    private val miniFlagTextRect = Rect()

    private val miniFlagRectBackgroundPaint =
        Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

    private val miniFlagTextPaint =
        TextPaint().apply {
            textSize = sp(12f)
            color = context.getColor(R.color.darkTextPrimary)
            typeface = graphicMedium
        }

    private var miniFlagAlpha = 1f

    /**
     * Per-bar gradient colours picked in drawRects and read by drawBars and drawUnderBudgetBar for
     * the same bar.
     */
    private var underBudgetGradientTop = 0
    private var underBudgetGradientBottom = 0

    /**
     * Styled colours loaded once in init. The under-budget pair is replaced whenever fuelType is
     * set.
     */
    private var overBudgetColor = 0
    private var underBudgetTopGradient = 0
    private var underBudgetBottomGradient = 0
    private var alwaysOnPaintTopGradient = 0
    private var alwaysOnPaintBottomGradient = 0
    private var hvacPaintTopGradient = 0
    private var hvacPaintBottomGradient = 0

    /**
     * DOWN on the budget icon reports a target click. Otherwise DOWN and MOVE report the bar under
     * x. The hit test is x only with strict bounds, so gaps between bars keep the last index.
     * touchedBarIndex makes the listener and vibration fire once per bar change. UP and CANCEL
     * clear it.
     * Other actions return false and are not consumed.
     */
    override fun onTouch(
        v: View,
        event: MotionEvent
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (usageTargetBounds(event.x, event.y)) {
                    // A hit on the budget icon wins over any bar, and this gesture reports no bar
                    // index.
                    onBarIndexListener.onUsageTargetClicked(10)
                } else if (bars.isNotEmpty()) {
                    // Every bar is checked with no early exit. Because bars do not overlap
                    // horizontally, at most one matches.
                    bars.forEachIndexed { index, bar ->
                        if (event.x > bar.totalBar.barRectF.left && event.x < bar.totalBar.barRectF.right) {
                            if (touchedBarIndex != index) {
                                touchedBarIndex = index
                                onBarIndexListener.onIndexDrag(index)
                                // Vibration is skipped below API 26. The effect lasts 1ms at
                                // amplitude 25 on the 1 to 255 scale.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val vibrationEffect =
                                        VibrationEffect.createOneShot(
                                            1L,
                                            25
                                        )
                                    vibrator.vibrate(vibrationEffect)
                                }
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (bars.isNotEmpty()) {
                    bars.forEachIndexed { index, bar ->
                        if (event.x > bar.totalBar.barRectF.left && event.x < bar.totalBar.barRectF.right) {
                            if (touchedBarIndex != index) {
                                touchedBarIndex = index
                                onBarIndexListener.onIndexDrag(index)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val vibrationEffect =
                                        VibrationEffect.createOneShot(
                                            1L,
                                            25
                                        )
                                    vibrator.vibrate(vibrationEffect)
                                }
                            }
                        }
                    }
                }
            }
            // Resetting to -1 lets the next gesture report and vibrate even if it starts on the
            // bar touched last.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchedBarIndex = -1
            else -> return false
        }
        return true
    }

    /**
     * Keeps the background and text paints at the same alpha. The redraw it requests makes each
     * animator frame visible.
     */
    private fun setMiniFlagAlpha(value: Float) {
        miniFlagAlpha = value
        miniFlagRectBackgroundPaint.alpha = alphaInt(value)
        miniFlagTextPaint.alpha = alphaInt(value)
        invalidate()
    }

    /**
     * Returns true when the point lies inside the icon's last drawn bounds grown by 10 pixels on
     * every side, with edges excluded. Example: bounds left 300 and right 313 accept x from 291 to
     * 322.
     */
    private fun usageTargetBounds(
        x: Float,
        y: Float
    ): Boolean {
        val rect = budgetIconDrawable.bounds
        return ((x > rect.left - 10) && (x < rect.right + 10) && (y > rect.top - 10) && (y < rect.bottom + 10))
    }

    /**
     * Loads new bars and the usage target, then redraws. Bar heights come from each bar's own
     * scaleFactor; this method only places the budget line relative to the tallest bar or
     * estimate. In cost mode the peak uses cost, or the value converted to spending when cost is
     * null.
     */
    fun setBarChartData(
        bars: List<BarStack>,
        usageTarget: UsageTarget,
        periodSelection: PeriodSelection,
        showCost: Boolean
    ) {
        this.showCost = showCost
        this.periodSelection = periodSelection
        // Usage example: values 4, -6 and 3 with a top estimate of 5. The largest absolute value
        // is -6, giving max(6, 5) = 6. With no bars it falls back to max(1.0, 0.0) = 1.
        val maxBarScaleFactor: Double
        if (showCost) {
            val estimateBar = bars.maxByOrNull { bar -> bar.totalBar.costEstimate ?: 0.0 }
            val maxCostEstimate: Double = estimateBar?.totalBar?.costEstimate ?: 0.0
            val maxCost =
                bars.maxByOrNull { bar -> abs(bar.totalBar.cost ?: abs((bar.totalBar.value ?: 0.0).usageToSpending())) }
            val barMaxCost: Double =
                maxCost?.totalBar?.cost ?: ((maxCost?.totalBar?.value ?: 0.0).usageToSpending())
            maxBarScaleFactor = max(maxCostEstimate, abs(barMaxCost))
        } else {
            val estimateBar = bars.maxByOrNull { bar -> bar.totalBar.usageEstimate ?: 0.0 }
            val maxEstimate = estimateBar?.totalBar?.usageEstimate ?: 0.0
            val maxKWh = bars.maxByOrNull { bar -> abs(bar.totalBar.value ?: 0.0) }
            val maxValue = maxKWh?.totalBar?.value ?: 1.0
            maxBarScaleFactor = max(abs(maxValue), maxEstimate)
        }
        // The target is used as is in cost mode and converted with toKwH in usage mode, so it
        // shares units with the bar values it is compared against.
        budgetValue = when {
            usageTarget.isSet -> {
                if (showCost) usageTarget.targetValue else usageTarget.targetValue.toKwH()
            }
            else -> null
        }
        // The budget's share of the plot, capped at 1 by taking the larger of the bar peak and the
        // budget as the denominator. Example: peak 6 and budget 3 give 0.5; a budget of 9 gives
        // 1.0, so the line sits at the plot top. budgetValue was assigned just above, so the
        // non-null assertions hold when the target is set.
        budgetScale = when {
            usageTarget.isSet -> {
                budgetValue!! / max(maxBarScaleFactor, budgetValue!!)
            }
            else -> {
                budgetValue = null
                null
            }
        }
        // The caller's list is copied into this.bars, so later changes to it do not reach the
        // chart.
        this.bars.clear()
        this.bars.addAll(bars)
        invalidate()
    }

    /**
     * Sets the plot top as a fraction of the clip bottom and redraws. Repeated calls with changing
     * values animate the plot growing or shrinking.
     */
    fun animateTop(multiplierValue: Float) {
        animatingTopMultiplier = multiplierValue
        invalidate()
    }

    /**
     * Lays out and fills every bar in index order inside a clip to the plot. It picks colours for
     * filter mode, time-of-use and solar states, draws an estimate hatch where present, then the
     * bar, its stacked segments and, in filter mode, the matching disaggregated bar.
     */
    @Suppress("LongMethod")
    private fun drawRects(
        canvas: Canvas,
        clipBounds: Rect
    ) {
        animatingRect.set(
            clipBounds.left.toFloat() + yAxisWidth,
            clipBounds.top + clipBounds.bottom * animatingTopMultiplier,
            clipBounds.right - iconSize - iconMargin * 2,
            clipBounds.bottom.toFloat() - xAxisHeight
        )

        filterAnimatingRect.set(
            clipBounds.left.toFloat() + yAxisWidth,
            clipBounds.top + clipBounds.bottom * animatingTopMultiplier,
            clipBounds.right - iconSize - iconMargin * 2,
            clipBounds.bottom.toFloat() - xAxisHeight
        )

        // Clipping to the plot keeps bar rectangles that extend past it from drawing over the axis
        // areas. It is restored at the end of the method.
        canvas.save()
        canvas.clipRect(animatingRect)

        bars.forEachIndexed { index, bar ->
            val firstTou = bar.touBars.maxByOrNull { it.value ?: 0.0 }
            bar.totalBar.barRectF.set(
                bar.totalBar.left(animatingRect, index, periodSelection.barSpacingMultiplier, yAxisWidth, bars.size),
                bar.totalBar.top(animatingRect),
                bar.totalBar.right(animatingRect, index, yAxisWidth, bars.size),
                bar.totalBar.bottom(animatingRect)
            )
            if (!filterModeEnabled) {
                if (touEnabled) {
                    underBudgetGradientTop =
                        if ((bar.totalBar.value ?: Double.MAX_VALUE) > 0.0) {
                            // Color.parseColor throws IllegalArgumentException for a colour string
                            // it cannot parse, which would abort the whole draw.
                            bar.touBars.let { if (it.isEmpty()) underBudgetTopGradient else firstTou?.let { tou -> Color.parseColor(tou.touPeakColor) } ?: defaultTouColor }
                        } else {
                            solarShadeThreeShadesDarker
                        }
                    underBudgetGradientBottom =
                        if ((bar.totalBar.value ?: Double.MAX_VALUE) > 0.0) {
                            bar.touBars.let { if (it.isEmpty()) underBudgetBottomGradient else firstTou?.let { tou -> Color.parseColor(tou.touPeakColor) } ?: defaultTouColor }
                        } else {
                            solarShade
                        }
                    // The selected bar is drawn fully opaque and every other bar at 30% alpha.
                    overBudgetPaint.alpha = handleAlpha(index)
                    underBudgetPaint.alpha = handleAlpha(index)
                } else {
                    overBudgetPaint.color =
                        if ((bar.totalBar.value ?: Double.MAX_VALUE) > 0.0) {
                            overBudgetColor
                        } else {
                            solarShadeThreeShadesDarker
                        }
                    underBudgetGradientTop =
                        if ((bar.totalBar.value ?: Double.MAX_VALUE) > 0.0) {
                            underBudgetTopGradient
                        } else {
                            solarShadeThreeShadesDarker
                        }
                    underBudgetGradientBottom =
                        if ((bar.totalBar.value ?: Double.MAX_VALUE) > 0.0) {
                            underBudgetBottomGradient
                        } else {
                            solarShade
                        }
                    overBudgetPaint.alpha = handleAlpha(index)
                    underBudgetPaint.alpha = handleAlpha(index)
                }
            } else {
                // In filter mode the main bar becomes a faint white backdrop whatever its value,
                // and the disaggregated bar is drawn on top of it.
                overBudgetPaint.color = Color.WHITE
                underBudgetGradientTop = Color.WHITE
                underBudgetGradientBottom = Color.WHITE
                overBudgetPaint.alpha = alphaInt(0.3f)
                underBudgetPaint.alpha = alphaInt(0.3f)
            }
            // The estimate branch depends on usageEstimate even in cost mode. The elvis branch
            // below runs only when usageEstimate is null, because this block always ends with a
            // Unit result.
            bar.totalBar.usageEstimate?.run {
                drawEstimateBar(canvas, bar, budgetValue)
                if (bar.totalBar.value != null && bar.totalBar.value != 0.0) {
                    if (touEnabled) {
                        if ((bar.totalBar.value ?: 0.0) > 0.0) {
                            drawParentTouBar(bar, canvas, index)
                        } else {
                            drawBars(canvas, bar)
                        }
                    } else {
                        drawBars(canvas, bar)
                    }
                } else {
                    // A bar with an estimate but a null or zero value is redrawn as a 2dp sliver
                    // on the plot bottom. Its scaleFactor is set to 0.1 on the bar object itself,
                    // so later reads, such as the tallest-bar search in yAxisMaxValTop, see 0.1.
                    bar.totalBar.scaleFactor = 0.1
                    bar.totalBar.barRectF.set(
                        bar.totalBar.left(
                            animatingRect,
                            index,
                            periodSelection.barSpacingMultiplier,
                            yAxisWidth,
                            bars.size
                        ),
                        bar.totalBar.bottom(animatingRect) - barChartSpacing,
                        bar.totalBar.right(animatingRect, index, yAxisWidth, bars.size),
                        bar.totalBar.bottom(animatingRect)
                    )
                    canvas.drawRoundRect(bar.totalBar.barRectF, radius, radius, disabledBarPaint)
                }
            } ?: run {
                if (touEnabled) {
                    // Positive values get the time-of-use fill. Zero and negative values go
                    // through drawBars, which handles budget splitting and the solar shades.
                    if ((bar.totalBar.value ?: 0.0) > 0.0) {
                        drawParentTouBar(bar, canvas, index)
                    } else {
                        drawBars(canvas, bar)
                    }
                } else {
                    drawBars(canvas, bar)
                }
            }
            if (!filterModeEnabled && touEnabled) {
                if ((bar.totalBar.value ?: 0.0) > 0) {
                    // The remaining segments are stacked from smallest to largest value.
                    // drawTouBar extends each rectangle's bottom by radius/2 (2dp), and 2dp of
                    // spacing is then subtracted, so previousBarHeight equals the segment's
                    // laid-out height. Each segment is raised by the height of the one drawn just
                    // before it, not by a running total.
                    bar.touBars.filter { it != firstTou }.sortedBy { it.value }.let {
                        var previousBarHeight = 0f
                        it.forEach { tou ->
                            tou.barRectF.set(
                                tou.left(
                                    animatingRect,
                                    index,
                                    periodSelection.barSpacingMultiplier,
                                    yAxisWidth,
                                    bars.size
                                ),
                                tou.top(animatingRect) - previousBarHeight,
                                tou.right(animatingRect, index, yAxisWidth, bars.size),
                                tou.bottom(animatingRect) - previousBarHeight
                            )
                            drawTouBar(tou, canvas, index)
                            previousBarHeight = tou.barRectF.height() - barChartSpacing
                        }
                    }
                }
            }

            if (filterModeEnabled) {
                // The disaggregated bar matched to this main bar by index is laid out with
                // bars.size. This keeps its width and position identical to the bar behind it.
                dissagBars.getOrNull(index)?.let { barStack ->
                    val topTou = barStack.touBars.maxByOrNull { it.value ?: 0.0 }

                    barStack.totalBar.barRectF.set(
                        barStack.totalBar.left(
                            filterAnimatingRect,
                            index,
                            periodSelection.barSpacingMultiplier,
                            yAxisWidth,
                            bars.size
                        ),
                        barStack.totalBar.top(filterAnimatingRect),
                        barStack.totalBar.right(
                            filterAnimatingRect,
                            index,
                            yAxisWidth,
                            bars.size
                        ),
                        barStack.totalBar.bottom(filterAnimatingRect)
                    )

                    // The styled over-budget colour is restored because the white backdrop for
                    // this bar changed the paint's colour.
                    overBudgetPaint.color = overBudgetColor
                    selectedFilterPaint.alpha = handleAlpha(index)
                    overBudgetPaint.alpha = handleAlpha(index)

                    // The gradient runs from this bar's top to its bottom. With touEnabled both
                    // ends take the peak colour of its tallest segment, so the fill is solid.
                    val barFilteredTop = barStack.totalBar.barRectF.top
                    val barFilteredBottom = barStack.totalBar.barRectF.bottom
                    val filteredTopGradient =
                        if (touEnabled) topTou?.let { Color.parseColor(it.touPeakColor) } ?: defaultTouColor else filterSelectedTopGradient
                    val filteredBottomGradient =
                        if (touEnabled) topTou?.let { Color.parseColor(it.touPeakColor) } ?: defaultTouColor else filterSelectedBottomGradient

                    selectedFilterPaint.setShader(
                        LinearGradient(
                            0f,
                            barFilteredTop,
                            0f,
                            barFilteredBottom,
                            filteredTopGradient,
                            filteredBottomGradient,
                            TileMode.CLAMP
                        )
                    )

                    canvas.save()
                    // The bottom is pushed down by half the radius and the clip follows it. Part
                    // of the lower corner rounding then falls below the plot clip while the top
                    // corners stay fully round.
                    barStack.totalBar.barRectF.bottom = barStack.totalBar.barRectF.bottom + (radius / 2)
                    canvas.clipRect(
                        barStack.totalBar.barRectF.left,
                        barStack.totalBar.barRectF.top,
                        barStack.totalBar.barRectF.right,
                        barStack.totalBar.barRectF.bottom
                    )
                    canvas.drawRoundRect(
                        barStack.totalBar.barRectF,
                        radius,
                        radius,
                        selectedFilterPaint
                    )
                    canvas.restore()
                    if (touEnabled) {
                        if ((barStack.totalBar.value ?: 0.0) > 0.0) {
                            barStack.touBars.filter { it != topTou }.sortedBy { it.value }.let {
                                var previousBarHeight = 0f
                                // These segments are laid out in animatingRect, not
                                // filterAnimatingRect. Both hold identical values, so the position
                                // is the same.
                                it.forEach { tou ->
                                    tou.barRectF.set(
                                        tou.left(
                                            animatingRect,
                                            index,
                                            periodSelection.barSpacingMultiplier,
                                            yAxisWidth,
                                            bars.size
                                        ),
                                        tou.top(animatingRect) - previousBarHeight,
                                        tou.right(animatingRect, index, yAxisWidth, bars.size),
                                        tou.bottom(animatingRect) - previousBarHeight
                                    )
                                    drawTouBar(tou, canvas, index)
                                    previousBarHeight = tou.barRectF.height() - barChartSpacing
                                }
                            }
                        }
                    }
                }
            }
        }
        canvas.restore()
    }

    /**
     * Paints a tiled hatch from the estimate's height down to the bar's bottom, then covers the
     * bar's own rectangle with the overlay colour. Only the part of the estimate above the actual
     * bar stays hatched. The scale uses the largest signed value among all bars, or the budget
     * when it is higher.
     */
    private fun drawEstimateBar(
        canvas: Canvas,
        bar: BarStack,
        budget: Double?
    ) {
        val maxBar =
            if (showCost) {
                bars.maxByOrNull { barStack -> barStack.totalBar.cost ?: (barStack.totalBar.value ?: 0.0).usageToSpending() }
            } else {
                bars.maxByOrNull { barStack -> barStack.totalBar.value ?: 0.0 }
            }

        val maxBarValue =
            if (showCost) {
                maxBar?.totalBar?.cost ?: (maxBar?.totalBar?.value ?: 0.0).usageToSpending()
            } else {
                (maxBar?.totalBar?.value ?: 0.0)
            }

        // A budget above every bar becomes the scale maximum, so the estimate is measured against
        // the same top as the budget line.
        val maxVal = budget?.let { max(maxBarValue, it) } ?: maxBarValue
        val scaleEstimate: Float? =
            if (showCost) {
                bar.totalBar.costEstimate?.let { it.scaleToMaxVal(maxVal, 0.0).toFloat() }
            } else {
                bar.totalBar.usageEstimate?.let { it.scaleToMaxVal(maxVal, 0.0).toFloat() }
            }

        val estimateRect = RectF()
        // When the chosen estimate is null the rectangle stays empty, and the hatch below is
        // clipped away.
        scaleEstimate?.let {
            estimateRect.set(
                bar.totalBar.barRectF.left,
                animatingRect.bottom - (animatingRect.height() * it),
                bar.totalBar.barRectF.right,
                bar.totalBar.barRectF.bottom
            )
        }

        // The hatch drawable is converted to a bitmap and tiled in both directions on every call,
        // once per bar with an estimate, on each frame.
        val estimateHashDrawable = resources.getDrawable(R.drawable.hashline, null)
        val bitmap = estimateHashDrawable.toBitmap()

        val bmd = BitmapDrawable(resources, bitmap)
        bmd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT)
        bmd.setBounds(
            estimateRect.left.toInt(),
            estimateRect.top.toInt(),
            estimateRect.right.toInt(),
            estimateRect.bottom.toInt()
        )
        canvas.save()

        // Clipping to a rounded path gives the hatched area the same corner radius as the bars.
        val path = Path()
        path.addRoundRect(estimateRect, radius, radius, Path.Direction.CW)
        path.close()
        canvas.clipPath(path)
        bmd.draw(canvas)
        canvas.restore()

        estimateRect.set(
            bar.totalBar.barRectF.left,
            animatingRect.bottom - (animatingRect.height() * 0.5f),
            bar.totalBar.barRectF.right,
            bar.totalBar.barRectF.bottom
        )

        canvas.drawRoundRect(
            bar.totalBar.barRectF.left,
            bar.totalBar.barRectF.top,
            bar.totalBar.barRectF.right,
            bar.totalBar.barRectF.bottom,
            radius,
            radius,
            estimateOverlayPaint
        )
    }

    /**
     * Fills a bar from its value and the budget. A negative value with a real scaleFactor goes
     * straight to the two-tone split. Otherwise, with a budget set, a bar below the budget line
     * and above 1% of the plot gets a single gradient. A bar at or above the line, or one of 1% or
     * less, gets the split. A NaN scaleFactor draws nothing. With no budget the split runs with
     * its line at y 0.
     */
    private fun drawBars(
        canvas: Canvas,
        bar: BarStack
    ) {
        val barValue = bar.totalBar.value ?: 0.0
        if (barValue < 0.0 && !bar.totalBar.scaleFactor.isNaN()) {
            // draw under budget bar for a negative value
            drawUnderBudgetBar(bar, canvas)
        } else {
            budgetScale?.run {
                // Example: with budgetScale 0.5, a scaleFactor of 0.3 is drawn in one gradient,
                // while 0.7 is split at the budget line into over and under colours.
                if (bar.totalBar.scaleFactor < this@run && !bar.totalBar.scaleFactor.isNaN() && abs(bar.totalBar.scaleFactor) > 0.01f) {
                    underBudgetPaint.setShader(
                        LinearGradient(
                            0f,
                            bar.totalBar.barRectF.top,
                            0f,
                            bar.totalBar.barRectF.bottom,
                            underBudgetGradientTop,
                            underBudgetGradientBottom,
                            TileMode.CLAMP
                        )
                    )
                    canvas.save()
                    // This change to barRectF stays after the draw. Later steps in the same frame,
                    // such as the x-axis labels and the flag, read the extended bottom until the
                    // next drawRects resets it.
                    bar.totalBar.barRectF.bottom = bar.totalBar.barRectF.bottom + (radius / 2)
                    canvas.clipRect(
                        bar.totalBar.barRectF.left,
                        bar.totalBar.barRectF.top,
                        bar.totalBar.barRectF.right,
                        bar.totalBar.barRectF.bottom
                    )
                    canvas.drawRoundRect(
                        bar.totalBar.barRectF,
                        radius,
                        radius,
                        underBudgetPaint
                    )
                    canvas.restore()
                } else if (!bar.totalBar.scaleFactor.isNaN()) {
                    drawUnderBudgetBar(bar, canvas)
                }
            } ?: drawUnderBudgetBar(bar, canvas)
        }
    }

    /**
     * Fills a whole bar with the time-of-use colour, solid because both gradient ends are equal.
     * The colour is white in filter mode, the under-budget gradient pair when the bar has no
     * segments, and otherwise the bar's own touPeakColor or the default when that is null.
     */
    private fun drawParentTouBar(
        bar: BarStack,
        canvas: Canvas,
        index: Int
    ) {
        touBarPaint.isAntiAlias = true

        val top = bar.totalBar.barRectF.top
        val bottom = bar.totalBar.barRectF.bottom

        val topColor =
            if (filterModeEnabled) {
                Color.WHITE
            } else {
                bar.touBars.let {
                    if (it.isEmpty()) {
                        underBudgetTopGradient
                    } else {
                        bar.totalBar.touPeakColor?.toColorInt()
                            ?: defaultTouColor
                    }
                }
            }

        val bottomColor =
            if (filterModeEnabled) {
                Color.WHITE
            } else {
                bar.touBars.let {
                    if (it.isEmpty()) {
                        underBudgetBottomGradient
                    } else {
                        bar.totalBar.touPeakColor?.toColorInt()
                            ?: defaultTouColor
                    }
                }
            }

        touBarPaint.setShader(
            LinearGradient(
                0f,
                top,
                0f,
                bottom,
                topColor,
                bottomColor,
                TileMode.CLAMP
            )
        )
        touBarPaint.alpha = handleAlpha(index)

        canvas.save()
        // Extending the bottom by half the radius and then clipping at the original bottom removes
        // the lower half of the bottom corner rounding. The base sits flatter while the top stays
        // rounded.
        bar.totalBar.barRectF.bottom = bar.totalBar.barRectF.bottom + (radius / 2)
        canvas.clipRect(
            bar.totalBar.barRectF.left,
            bar.totalBar.barRectF.top,
            bar.totalBar.barRectF.right,
            bar.totalBar.barRectF.bottom - radius / 2
        )
        canvas.drawRoundRect(
            bar.totalBar.barRectF,
            radius,
            radius,
            touBarPaint
        )
        canvas.restore()
    }

    /**
     * Draws one stacked time-of-use segment as a plain rectangle in its peak colour. toColorInt
     * throws IllegalArgumentException for a colour string it cannot parse.
     */
    private fun drawTouBar(
        bar: Bar,
        canvas: Canvas,
        index: Int
    ) {
        touBarPaint.isAntiAlias = true

        val top = bar.barRectF.top
        val bottom = bar.barRectF.bottom

        val topColor = bar.touPeakColor?.toColorInt() ?: defaultTouColor
        val bottomColor = bar.touPeakColor?.toColorInt() ?: defaultTouColor

        touBarPaint.setShader(
            LinearGradient(
                0f,
                top,
                0f,
                bottom,
                topColor,
                bottomColor,
                TileMode.CLAMP
            )
        )
        touBarPaint.alpha = handleAlpha(index)

        canvas.save()
        // Extends the stored bottom by radius/2 on purpose. The stacking loop in drawRects reads
        // the height afterwards and subtracts the same 2dp.
        bar.barRectF.bottom = bar.barRectF.bottom + (radius / 2)
        canvas.clipRect(
            bar.barRectF.left,
            bar.barRectF.top,
            bar.barRectF.right,
            bar.barRectF.bottom - radius / 2
        )
        canvas.drawRect(bar.barRectF, touBarPaint)
        canvas.restore()
    }

    /**
     * Splits a bar at the budget line: the part above is filled with overBudgetPaint and the part
     * below with a gradient running from the line down to the bar bottom. Example: plot bottom
     * 500, height 400 and budgetScale 0.5 put the line at 300. A bar spanning 200 to 500 gets 200
     * to 300 in the over colour and 300 to 500 in the gradient.
     */
    private fun drawUnderBudgetBar(
        bar: BarStack,
        canvas: Canvas
    ) {
        val top = getBudgetTop()
        val bottom = bar.totalBar.barRectF.bottom

        val shader: Shader =
            LinearGradient(
                0f,
                top,
                0f,
                bottom,
                underBudgetGradientTop,
                underBudgetGradientBottom,
                TileMode.CLAMP
            )

        underBudgetPaint.setShader(shader)
        canvas.save()
        canvas.clipRect(
            bar.totalBar.barRectF.left,
            bar.totalBar.barRectF.top,
            bar.totalBar.barRectF.right,
            getBudgetTop()
        )
        canvas.drawRoundRect(
            bar.totalBar.barRectF,
            radius,
            radius,
            overBudgetPaint
        )
        canvas.restore()
        canvas.save()
        bar.totalBar.barRectF.bottom = bar.totalBar.barRectF.bottom + (radius / 2)
        canvas.clipRect(
            bar.totalBar.barRectF.left,
            getBudgetTop(),
            bar.totalBar.barRectF.right,
            bar.totalBar.barRectF.bottom - radius / 2
        )
        canvas.drawRoundRect(
            bar.totalBar.barRectF,
            radius,
            radius,
            underBudgetPaint
        )
        canvas.restore()
    }

    /**
     * Screen y of the budget line, found by going up budgetScale of the plot height from its
     * bottom. It returns 0 (the view top) when there is no budget.
     */
    private fun getBudgetTop(): Float {
        return budgetScale?.let {
            animatingRect.bottom - animatingRect.height() * it.toFloat()
        } ?: 0f
    }

    /**
     * Y position of the upper numeric y-axis label. It is the plot top in weather mode and the
     * budget line when a budget is set. Otherwise it is the top of the bar with the largest
     * scaleFactor; the non-null assertion relies on onDraw calling it only when bars is not empty.
     */
    private fun yAxisMaxValTop(): Float {
        return if (showWeather) {
            animatingRect.top
        } else {
            budgetValue?.run {
                budgetScale?.run {
                    animatingRect.bottom - animatingRect.height() * this@run.toFloat()
                }
            } ?: run {
                val tallestBar = bars.maxByOrNull { it.totalBar.scaleFactor }
                (animatingRect.bottom - (animatingRect.height() * tallestBar!!.totalBar.scaleFactor)).toFloat()
            }
        }
    }

    /**
     * Y position of the lower numeric label: halfway up to the budget line, or the plot's vertical
     * centre in weather mode or without a budget. Example: bottom 500, height 400 and budgetScale
     * 0.5 give 400.
     */
    private fun getHalfBudgetTop(): Float {
        return if (showWeather) {
            animatingRect.centerY()
        } else {
            budgetValue?.run {
                budgetScale?.run {
                    (animatingRect.bottom - (animatingRect.height() * (this@run / 2))).toFloat()
                }
            } ?: animatingRect.centerY()
        }
    }

    /**
     * Full opacity for the selected index and 30% for every other one. Bars, segments and x-axis
     * labels all use it, so the selection looks the same across them.
     */
    private fun handleAlpha(index: Int) = if (selectedIndex == index) 255 else alphaInt(0.3f)

    @Suppress("ReturnCount")
    private fun drawBudgetPath(canvas: Canvas) {
        budgetScale?.run {
            budgetPath.reset()
            budgetPath.moveTo(
                animatingRect.left,
                animatingRect.bottom - animatingRect.height() * this@run.toFloat()
            )
            budgetPath.lineTo(
                animatingRect.right,
                animatingRect.bottom - animatingRect.height() * this@run.toFloat()
            )
            canvas.drawPath(budgetPath, budgetPathPaint)
        }
    }

    @Suppress("LongMethod")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        highTempPath.reset()
        lowTempPath.reset()
        canvas.run {
            drawColor(canvasOverlayColor)
            // Nothing but the background is drawn while bars is empty or selectedIndex is past the
            // last bar. An index of -1 passes this check and only skips the value flag.
            if (bars.isNotEmpty() && selectedIndex <= bars.lastIndex) {
                // drawRects must come first: it sets animatingRect and every barRectF, which the
                // budget line, axes, flag, baseline and temperature lines all read afterwards.
                drawRects(canvas, clipBounds)
                drawBudgetPath(canvas)
                drawXAxis(canvas)
                drawYAxis(canvas, clipBounds)
                if (periodSelection.verticalFlag) {
                    drawVerticalFlag(this)
                }
                drawBottomBarPath(this)
                if (showWeather && barChartWeatherList.isNotEmpty()) {
                    // Both lines start at the first bar's centre. The loop then runs lineTo from
                    // index 0, so each line opens with a zero-length segment. Entries whose scale
                    // factor is not above 0 are skipped, and the line joins straight to the next
                    // valid point.
                    highTempPath.moveTo(
                        bars.first().totalBar.barRectF.centerX(),
                        (animatingRect.bottom - animatingRect.height() * barChartWeatherList.first().averageHighScaleFactor).toFloat()
                    )
                    lowTempPath.moveTo(
                        bars.first().totalBar.barRectF.centerX(),
                        (animatingRect.bottom - animatingRect.height() * barChartWeatherList.first().averageLowScaleFactor).toFloat()
                    )
                    barChartWeatherList.forEachIndexed { index, barWeather ->
                        if (index < bars.size) {
                            if (barWeather.averageHighScaleFactor > 0) {
                                highTempPath.lineTo(
                                    bars[index].totalBar.barRectF.centerX(),
                                    (animatingRect.bottom - animatingRect.height() * barWeather.averageHighScaleFactor).toFloat()
                                )
                            }
                            if (barWeather.averageLowScaleFactor > 0) {
                                lowTempPath.lineTo(
                                    bars[index].totalBar.barRectF.centerX(),
                                    (animatingRect.bottom - animatingRect.height() * barWeather.averageLowScaleFactor).toFloat()
                                )
                            }
                        }

                        // The paths are drawn inside the loop, so each pass paints the line built
                        // so far over the previous pass, and the last pass paints the full line.
                        drawPath(highTempPath, highTempPaint)
                        drawPath(lowTempPath, lowTempPaint)
                    }
                }
            }
        }
    }

    private fun drawBottomBarPath(canvas: Canvas) {
        barChartBottomPath.reset()
        barChartBottomPath.moveTo(animatingRect.left, animatingRect.bottom)
        barChartBottomPath.lineTo(animatingRect.right, animatingRect.bottom)
        canvas.drawPath(
            barChartBottomPath,
            barChartBottomPathPaint
        )
    }

    /**
     * Shows the selected bar's formatted value in the flag. In filter mode it takes the matching
     * disaggregated bar when one exists at that index, and otherwise the main bar. The last
     * argument says whether the selection is the last entry of the list the value came from.
     */
    private fun drawVerticalFlag(canvas: Canvas) {
        if (selectedIndex != -1) {
            bars[selectedIndex].let {
                flagPath.reset()
                flagDividerPath.reset()

                showValueFlag(
                    canvas,
                    if (filterModeEnabled && selectedIndex <= dissagBars.lastIndex) {
                        dissagBars[selectedIndex].totalBar.formatUsageValue(
                            showCost,
                            fuelType,
                            selectedIndex == dissagBars.lastIndex
                        )
                    } else {
                        it.totalBar.formatUsageValue(
                            showCost,
                            fuelType,
                            selectedIndex == bars.lastIndex
                        )
                    }
                )
            }
        }
    }

    /**
     * Sizes a white flag to the value text and places it just above the selected bar. The first
     * bar's flag starts at the bar's left edge and grows right, the last bar's ends at its right
     * edge and grows left, and any other bar's flag is centred when the text is wider than the
     * bar. Text that fits gives a flag exactly as wide as the bar. With a single bar, index 0 is
     * matched first, so the flag is anchored left.
     */
    private fun showValueFlag(
        canvas: Canvas,
        value: String
    ) {
        val bar = bars[selectedIndex]
        miniFlagTextPaint.getTextBounds(value, 0, value.length, miniFlagTextRect)

        // Example for the first bar: left 100, bar width 20, text width 50 and 8px spacing give a
        // flag from 100 to 158. Vertically the flag runs from the bar top minus the text height
        // minus twice the spacing down to one spacing above the bar.
        miniFlagBackgroundRect.set(
            when (selectedIndex) {
                0 -> bar.totalBar.barRectF.left.toInt()
                bars.lastIndex -> {
                    if (miniFlagTextRect.width() > bar.totalBar.barRectF.width()) {
                        bar.totalBar.barRectF.right.toInt() - miniFlagTextRect.width() - spacing.toInt()
                    } else {
                        bar.totalBar.barRectF.left.toInt()
                    }
                }
                else -> {
                    if (miniFlagTextRect.width() > bar.totalBar.barRectF.width()) {
                        bar.totalBar.barRectF.centerX().toInt() - miniFlagTextRect.halfWidth().toInt() - (spacing / 2).toInt()
                    } else {
                        bar.totalBar.barRectF.left.toInt()
                    }
                }
            },
            bar.totalBar.barRectF.top.toInt() - miniFlagTextRect.height() - (spacing * 2).toInt(),
            when (selectedIndex) {
                0 -> {
                    if (miniFlagTextRect.width() > bar.totalBar.barRectF.width()) {
                        bar.totalBar.barRectF.left.toInt() + miniFlagTextRect.width() + spacing.toInt()
                    } else {
                        bar.totalBar.barRectF.right.toInt()
                    }
                }
                bars.lastIndex -> bar.totalBar.barRectF.right.toInt()
                else -> {
                    if (miniFlagTextRect.width() > bar.totalBar.barRectF.width()) {
                        bar.totalBar.barRectF.centerX()
                            .toInt() + miniFlagTextRect.halfWidth()
                            .toInt() + (spacing / 2).toInt()
                    } else {
                        bar.totalBar.barRectF.right.toInt()
                    }
                }
            },
            bar.totalBar.barRectF.top.toInt() - spacing.toInt()
        )

        canvas.drawRoundRect(
            RectF(miniFlagBackgroundRect),
            flagRadius,
            flagRadius,
            miniFlagRectBackgroundPaint
        )

        canvas.drawText(
            value,
            miniFlagBackgroundRect.centerX() - miniFlagTextRect.halfWidth(),
            miniFlagBackgroundRect.exactCenterY() + miniFlagTextRect.halfHeight(),
            miniFlagTextPaint
        )
    }

    /**
     * Draws each bar's label, upper-cased in the default locale, under the plot. Only indices
     * divisible by the period's denominator get text, plus the selected bar; the others get a
     * small dot 10dp below the plot. The non-null assertion requires every bar to have an
     * xAxisLabel.
     */
    private fun drawXAxis(canvas: Canvas) {
        bars.forEachIndexed { index, bar ->
            val xAxisValue = bar.totalBar.xAxisLabel!!
            val axisLabel = xAxisValue.uppercase(Locale.getDefault())

            xAxisTextPaint.run {
                getTextBounds(axisLabel, 0, axisLabel.length, budgetTextRect)
                alpha = handleAlpha(index)
            }

            if (index % periodSelection.denominator == 0) {
                canvas.drawText(
                    axisLabel,
                    bar.totalBar.centerTextHorizontal(budgetTextRect),
                    bar.totalBar.centerTextVertical(xAxisLabelTopMargin),
                    xAxisTextPaint
                )
            } else if (selectedIndex == index) {
                xAxisTextPaint.getTextBounds(
                    axisLabel,
                    0,
                    axisLabel.length,
                    budgetTextRect
                )
                xAxisTextPaint.alpha = handleAlpha(selectedIndex)
                canvas.drawText(
                    axisLabel,
                    bars[selectedIndex].totalBar.centerTextHorizontal(budgetTextRect),
                    bars[selectedIndex].totalBar.centerTextVertical(xAxisLabelTopMargin),
                    xAxisTextPaint
                )
            } else {
                monthCirclePaint.alpha = handleAlpha(index)
                canvas.drawCircle(
                    bar.totalBar.barRectF.centerX(),
                    animatingRect.bottom + dpToPx(10f),
                    barChartSpacing,
                    monthCirclePaint
                )
            }
        }
    }

    /**
     * Draws three left-hand labels: the unit, currency code or temperature unit above the plot
     * top, a number at yAxisMaxValTop and half of it at getHalfBudgetTop. The budget icon's bounds
     * are set here on every draw, and the icon is drawn only when a budget exists.
     */
    private fun drawYAxis(
        canvas: Canvas,
        clipRect: Rect
    ) {
        yAxisRect.set(
            clipRect.left.toFloat(),
            animatingRect.top,
            clipRect.left.toFloat() + yAxisWidth,
            clipRect.bottom.toFloat()
        )

        var maxVal: String
        var midVal: String
        var minVal: String
        // In weather mode the two numbers are fixed at 100 and 50 °F, or those values converted to
        // Celsius in locales that use Celsius, so they line up with the plot top and centre.
        if (showWeather) {
            maxVal = "F" + resources.getString(R.string.temp_symbol)
            if (UnitLocale.usesCelsius()) {
                maxVal = "C" + resources.getString(R.string.temp_symbol)
                midVal = fahrenheitToCelsius(FAHRENHEIT_MAX).toString()
                minVal = fahrenheitToCelsius(FAHRENHEIT_MAX / 2).toString()
            } else {
                midVal = FAHRENHEIT_MAX.toInt().toString()
                minVal = (FAHRENHEIT_MAX / 2).toInt().toString()
            }
        } else {
            // With a positive budget the label shows the rounded budget. With a zero or negative
            // budget it shows the largest signed bar value. With no budget it shows the largest
            // bar's cost, or its value converted to spending when cost is null, in cost mode, and
            // its value otherwise. Example: a budget of 12.6 shows 13 and, by integer division, 6.
            val barWithMaxValue =
                budgetScale?.let {
                    budgetValue?.let {
                        if (it > 0) {
                            it.roundToInt()
                        } else {
                            bars.maxByOrNull { barStack -> barStack.totalBar.value ?: 0.0 }?.let { barStack ->
                                (barStack.totalBar.value ?: 0.0).roundToInt()
                            }
                        }
                    } ?: (
                        bars.maxByOrNull { barStack -> barStack.totalBar.value ?: 0.0 }?.let { barStack ->
                            if (showCost) {
                                (barStack.totalBar.value ?: 0.0).usageToSpending()
                                    .roundToInt()
                            } else {
                                (barStack.totalBar.value ?: 0.0).roundToInt()
                            }
                        }
                        )
                } ?: bars.maxByOrNull { barStack -> barStack.totalBar.value ?: 0.0 }?.let { barStack ->
                    if (showCost) {
                        (barStack.totalBar.cost ?: (barStack.totalBar.value ?: 0.0).usageToSpending()).roundToInt()
                    } else {
                        (barStack.totalBar.value ?: 0.0).roundToInt()
                    }
                }
            if (showCost) {
                maxVal = currencyCode
                midVal = currency + barWithMaxValue
                minVal = currency + (barWithMaxValue?.div(2))
            } else {
                maxVal = energyUnits
                midVal = barWithMaxValue.toString()
                minVal = (barWithMaxValue?.div(2)).toString()
            }
        }

        yAxisTextPaint.getTextBounds(midVal, 0, midVal.length, budgetTextRect)
        canvas.drawText(
            midVal,
            12f.dpToPx(context),
            yAxisRect.yAxisLabelTop(budgetTextRect, yAxisMaxValTop()),
            yAxisTextPaint
        )

        yAxisTextPaint.getTextBounds(minVal, 0, minVal.length, budgetTextRect)
        canvas.drawText(
            minVal,
            12f.dpToPx(context),
            yAxisRect.yAxisLabelTop(budgetTextRect, getHalfBudgetTop()),
            yAxisTextPaint
        )
        yAxisTextPaint.getTextBounds(maxVal, 0, maxVal.length, budgetTextRect)
        canvas.drawText(
            maxVal,
            12f.dpToPx(context),
            animatingRect.top - budgetTextRect.height(),
            yAxisTextPaint
        )

        // The icon sits in the right-hand column with its vertical bounds derived from the budget
        // line's y. usageTargetBounds reads these bounds, so touches use the position from the
        // last draw.
        budgetIconDrawable.setBounds(
            animatingRect.right.toInt() + iconMargin.toInt(),
            animatingRect.budgetIconTop(getBudgetTop(), iconSize),
            animatingRect.right.toInt() + iconSize.toInt() + iconMargin.toInt(),
            animatingRect.budgetIconBottom(getBudgetTop(), iconSize)
        )

        if (budgetScale != null) {
            val iconCenterX = budgetIconDrawable.bounds.exactCenterX()
            val iconCenterY = budgetIconDrawable.bounds.exactCenterY()

            canvas.drawCircle(iconCenterX, iconCenterY, iconCircle, budgetIconCirclePaint)
            budgetIconDrawable.draw(canvas)
        }
    }

    /**
     * onIndexChanged fires on every selectedIndex assignment, onIndexDrag when a touch moves onto
     * a different bar, and onUsageTargetClicked when a touch goes down on the budget icon.
     */
    interface OnBarIndexListener {
        fun onIndexChanged(index: Int)

        fun onIndexDrag(index: Int)

        fun onUsageTargetClicked(index: Int)
    }

    /**
     * Adapts the listener to lambdas that all default to doing nothing, so callers pass only the
     * callbacks they need.
     */
    class SimpleOnBarIndexListener(
        val doOnIndexChanged: (Int) -> Unit = {},
        val doOnIndexDrag: (Int) -> Unit = {},
        val doOnUsageTargetClicked: (Int) -> Unit = {}
    ) : OnBarIndexListener {
        override fun onIndexChanged(index: Int) = doOnIndexChanged.invoke(index)

        override fun onIndexDrag(index: Int) = doOnIndexDrag.invoke(index)

        override fun onUsageTargetClicked(index: Int) = doOnUsageTargetClicked.invoke(index)
    }

    /**
     * ANIMATE_TO_BOTTOM_MULTIPLIER is what bottomRatio returns before a layout exists.
     * FAHRENHEIT_MAX is the temperature shown at the plot top in weather mode; half of it sits at
     * the plot centre.
     */
    companion object {
        const val DEFAULT_STYLE_RES = 0
        const val DEFAULT_STYLE_ATTRS = 0
        const val ANIMATE_TO_TOP_MULTIPLIER = 0.4f
        const val ANIMATE_TO_BOTTOM_MULTIPLIER = 0.90f
        const val FAHRENHEIT_MAX = 100.0
    }

    /**
     * Runs after every property initializer above, so the styled values read here replace the
     * colours, sizes and alphas set in the paint blocks.
     */
    init {
        budgetIconCirclePaint.apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Each animator frame feeds its value into setMiniFlagAlpha, which redraws the flag at
        // that opacity.
        miniFlagAnimator.apply {
            addUpdateListener { valueAnimator ->
                setMiniFlagAlpha(valueAnimator.animatedValue as Float)
            }
            startDelay = 1_000
            duration = 500
            interpolator = AccelerateInterpolator()
        }

        // Attribute indices into R.styleable.BarChartProStyleable
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.BarChartProStyleable,
            DEFAULT_STYLE_ATTRS,
            DEFAULT_STYLE_RES
        ).run {
            // The paint and the plain field read the same attribute. drawRects rewrites the
            // paint's colour per bar, and overBudgetColor keeps the styled value so filter mode
            // can restore it.
            overBudgetPaint.color =
                getColor(
                    R.styleable.BarChartProStyleable_overBudgetColor,
                    ContextCompat.getColor(context, R.color.overBudgetDefault)
                )
            overBudgetColor =
                getColor(
                    R.styleable.BarChartProStyleable_overBudgetColor,
                    ContextCompat.getColor(context, R.color.overBudgetDefault)
                )

            canvasOverlayPaint.color =
                getColor(
                    R.styleable.BarChartProStyleable_backgroundOverlayColor,
                    ContextCompat.getColor(context, android.R.color.transparent)
                )
            underBudgetTopGradient =
                getColor(
                    R.styleable.BarChartProStyleable_underBudgetTopGradient,
                    ContextCompat.getColor(context, R.color.underBudgetElectricityTopGradient)
                )
            underBudgetBottomGradient =
                getColor(
                    R.styleable.BarChartProStyleable_underBudgetBottomGradient,
                    ContextCompat.getColor(context, R.color.underBudgetElectricityBottomGradient)
                )
            budgetPathPaint.color =
                getColor(
                    R.styleable.BarChartProStyleable_budgetPathColor,
                    Color.WHITE
                )
            // Set after the colour because assigning a colour also replaces a paint's alpha. This
            // takes the line to 50% in place of the 70% given earlier.
            budgetPathPaint.alpha = alphaInt(0.5f)
            budgetPathPaint.strokeWidth =
                getDimension(
                    R.styleable.BarChartProStyleable_budgetStrokeWidth,
                    resources.getDimension(R.dimen.budgetStrokeWidth)
                )

            alwaysOnPaintTopGradient =
                getColor(
                    R.styleable.BarChartProStyleable_alwaysOnTopGradient,
                    ContextCompat.getColor(context, R.color.alwaysOnTopGradient)
                )
            alwaysOnPaintBottomGradient =
                getColor(
                    R.styleable.BarChartProStyleable_alwaysOnBottomGradient,
                    ContextCompat.getColor(context, R.color.alwaysOnBottomGradient)
                )

            hvacPaintTopGradient =
                getColor(
                    R.styleable.BarChartProStyleable_hvacTopGradient,
                    ContextCompat.getColor(context, R.color.hvacOnTopGradient)
                )
            hvacPaintBottomGradient =
                getColor(
                    R.styleable.BarChartProStyleable_hvacBottomGradient,
                    ContextCompat.getColor(context, R.color.hvacOnBottomGradient)
                )

            // The x-axis paint reads the same yAxisTextColor and axisTextSize attributes, so both
            // axes share one colour and starting size.
            yAxisTextPaint.color =
                getColor(
                    R.styleable.BarChartProStyleable_yAxisTextColor,
                    ContextCompat.getColor(context, R.color.barChartAxisTextColor)
                )
            yAxisTextPaint.typeface = graphicRegular
            yAxisTextPaint.textSize =
                getDimension(
                    R.styleable.BarChartProStyleable_axisTextSize,
                    resources.getDimension(R.dimen.barAxisTextSize)
                )

            xAxisTextPaint.color =
                getColor(
                    R.styleable.BarChartProStyleable_yAxisTextColor,
                    ContextCompat.getColor(context, R.color.barChartAxisTextColor)
                )
            xAxisTextPaint.textSize =
                getDimension(
                    R.styleable.BarChartProStyleable_axisTextSize,
                    resources.getDimension(R.dimen.barAxisTextSize)
                )

            // Alphas are assigned after all colours for the same reason as above: a later colour
            // assignment would reset them.
            yAxisTextPaint.alpha = alphaInt(0.54f)
            xAxisTextPaint.alpha = alphaInt(dateAlpha)
            flagDividerPaint.color =
                getColor(R.styleable.BarChartProStyleable_flagPathColor, Color.WHITE)
            flagPathPaint.color =
                getColor(R.styleable.BarChartProStyleable_flagPathColor, Color.WHITE)
            flagPathPaint.strokeWidth = getDimension(
                R.styleable.BarChartProStyleable_flagPathStrokeWidth,
                resources.getDimension(R.dimen.flagPathStrokeWidth)
            )
            flagContainerPaint.color =
                getColor(R.styleable.BarChartProStyleable_flagContainerColor, Color.WHITE)
            flagDateTextPaint.color =
                getColor(R.styleable.BarChartProStyleable_flagDateTextColor, Color.WHITE)
            flagDateTextPaint.textSize =
                getDimension(
                    R.styleable.BarChartProStyleable_flagDateTextSize,
                    resources.getDimension(R.dimen.flagDateTextSize)
                )
            flagValueTextPaint.color =
                getColor(R.styleable.BarChartProStyleable_flagValueTextColor, Color.WHITE)
            flagValueTextPaint.textSize =
                getDimension(
                    R.styleable.BarChartProStyleable_flagValueTextSize,
                    resources.getDimension(R.dimen.flagValueTextSize)
                )
            flagEstimateTextPaint.textSize =
                getDimension(
                    R.styleable.BarChartProStyleable_flagEstimateTextSize,
                    resources.getDimension(R.dimen.flagEstimateTextSize)
                )
            flagPathPaint.alpha = alphaInt(0.3f)
            flagContainerPaint.alpha = alphaInt(0.1f)
            // Hands the TypedArray back for reuse; no attribute may be read from it after this
            // call.
            recycle()
        }
        setOnTouchListener(this)
    }

    /**
     * Switches filter mode on when the list has entries and off when it is empty, then redraws.
     * The gradient pair colours disaggregated bars only while touEnabled is false.
     */
    fun showDissag(
        dissagList: List<BarStack>,
        gradientPair: Pair<Int, Int>
    ) {
        filterSelectedTopGradient = gradientPair.first
        filterSelectedBottomGradient = gradientPair.second
        dissagBars.clear()
        dissagBars = dissagList.toMutableList()
        filterModeEnabled = !dissagBars.isNullOrEmpty()
        invalidate()
    }

    /**
     * Called from the fuelType setter. It overrides the styled under-budget gradient, which
     * drawRects then uses for every positive bar that has no time-of-use segments.
     */
    private fun setUnderBudgetBarColor(barColorPair: Pair<Int, Int>) {
        underBudgetTopGradient = barColorPair.first
        underBudgetBottomGradient = barColorPair.second
    }
}
