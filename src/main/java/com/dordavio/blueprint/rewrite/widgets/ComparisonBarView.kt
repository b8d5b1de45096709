/*
 * Draws a card that compares this month's usage with the same month a year earlier. setData picks
 * one of three cases, depending on which totals are null. It fills two lists of
 * ComparisonBar.Comparison entries, one for the current month and one for this month last year,
 * and hands each list to its ComparisonBar view. Bar lengths are ratios against one shared
 * maximum, so a 0.4 bar and a 1.0 bar can be read side by side. The trend text, percentage, arrow
 * rotation and colors come from usageTrend and trendColor, and both of them compare the current
 * total with last year's.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapePathModel
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.core.formatDate
import com.dordavio.blueprint.rewrite.core.isThisMonth
import com.dordavio.blueprint.rewrite.core.toDateTime
import com.dordavio.blueprint.rewrite.core.domain.Outcome
import com.dordavio.blueprint.rewrite.core.domain.successOrNull
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.util.getEnergyToCostMultiplier
import com.dordavio.blueprint.rewrite.usage.calculateEstimate
import com.dordavio.blueprint.rewrite.usage.getCurrencySymbol
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.UIYearOverYearComparison
import java.util.ArrayList
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import org.joda.time.DateTime

/**
 * The view inflates its own layout and gets a rounded white background in init. All content comes
 * from setData, which clears both bar lists first, so it can be called again on the same view.
 */
class ComparisonBarView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  /**
   * defaultColor is only the starting value of trendColor. calculateTrend replaces trendColor
   * before it is used for the percentage text and the summary span.
   */
  private var defaultColor = context.color(R.color.darkTextSecondary)
  private var trendColor = defaultColor

  init {
    // the layout has to be inflated before the views below are looked up
    inflate(context, R.layout.layout_year_over_year_comparison, this)
  }

  private val textMonthTitle: TextView = findViewById(R.id.textMonthTitle)
  private val textCardTitle: TextView = findViewById(R.id.textCardTitle)
  private val textCurrentMonth: TextView = findViewById(R.id.textCurrentMonth)
  private val textThisMonthLastYear: TextView = findViewById(R.id.textThisMonthLastYear)
  private val textTrendPercentage: TextView = findViewById(R.id.textTrendPercentage)
  private val textVsLastYear: TextView = findViewById(R.id.textVsLastYear)
  private val textComparisonSummary: TextView = findViewById(R.id.textComparisonSummary)

  private val comparisonBarCurrentMonth: ComparisonBar = findViewById(R.id.comparisonBarCurrentMonth)
  private val comparisonBarLastMonth: ComparisonBar = findViewById(R.id.comparisonBarLastMonth)
  private val imageTrendArrow: ImageView = findViewById(R.id.imageTrendArrow)

  /**
   * setBarData sets this to the fraction the estimate or forecast bar reaches, or to null for a
   * month that is not the current one. setData animates the current-month bar with it only in its
   * branch that has current usage.
   */
  private var animateScaleFactor: Float? = null
  /**
   * Both lists are cleared at the start of each setData and rebuilt in the order bars are added:
   * an estimate bar first when there is one, then the usage bar.
   */
  private val currentMonthComparisonBarList = ArrayList<ComparisonBar.Comparison>()
  private val thisMonthLastYearComparisonBarList = ArrayList<ComparisonBar.Comparison>()
  /**
   * addEstimateBar, addComparisonBar and addCurrentUsageBar read this for unit abbreviations, the
   * cost multiplier and costString, so it must hold the new value before any bar is built.
   */
  var fuelType: FuelType = FuelType.ELECTRICITY

  init {
    // All corners are rounded with the card corner radius dimension, and the drawable is tinted
    // white through backgroundTintList.
    val shapeAppearanceModel = ShapePathModel()
    val cornerTreatment =
        RoundedCornerTreatment(resources.getDimensionPixelSize(R.dimen.mtrl_card_corner_radius).toFloat())
    shapeAppearanceModel.setAllCorners(cornerTreatment)
    val material = MaterialShapeDrawable(shapeAppearanceModel)
    backgroundTintList = ColorStateList.valueOf(Color.WHITE)
    background = material
  }

  fun setData(
    yearOverYearComparison: UIYearOverYearComparison,
    showCost: Boolean,
    fuelType: FuelType
  ) {
    // This is assigned before the lists are filled, because each bar builder formats its text from
    // fuelType.
    this.fuelType = fuelType
    currentMonthComparisonBarList.clear()
    thisMonthLastYearComparisonBarList.clear()

    // default to something reasonable should we not have any usage
    when {
      // The branch order matters: both totals null gives the empty state, and a null current total
      // alone gives a default estimate and "Pending". Only a non-null current total reaches
      // setBarData and the trend.
      yearOverYearComparison.currentUsage.totalUnit == null &&
          yearOverYearComparison.thisMonthLastYearUsage?.totalUnit == null -> {
        // we have missing data
        showEmptyState(showCost)
      }
      // With no usage this month, we cannot estimate at all
      yearOverYearComparison.currentUsage.totalUnit == null -> {
        // With no current total, the estimate bar is shaded at 65% and shows no number, for
        // example "est. kWh", while last year's bar is drawn at full scale 1.0.
        currentMonthComparisonBarList.add(addEstimateBar(null, DEFAULT_ESTIMATE_SCALE, true, showCost))
        thisMonthLastYearComparisonBarList.add(
          addComparisonBar(
            yearOverYearComparison.thisMonthLastYearUsage,
            DEFAULT_LAST_MONTH_USAGE_SCALE,
            showCost = showCost
          )
        )
        comparisonBarLastMonth.setData(thisMonthLastYearComparisonBarList)
        comparisonBarCurrentMonth.setData(currentMonthComparisonBarList)
        textComparisonSummary.text = resources.getString(R.string.yearOverYearSummaryCantEstimate)
        imageTrendArrow.visibility = View.INVISIBLE
        textTrendPercentage.text = "Pending"
      }
      else -> {
        setBarData(yearOverYearComparison, showCost)
        calculateTrend(yearOverYearComparison)
        animateScaleFactor?.let { scaleFactor ->
          comparisonBarCurrentMonth.animate(scaleFactor)
        }
      }
    }
    // These labels are set in all three cases. The month name and year come from the current start
    // time, and the second year label is the same time shifted back one year.
    textMonthTitle.text = yearOverYearComparison.currentUsage.startTime.toDateTime().formatDate("MMMM")
    textCurrentMonth.text = yearOverYearComparison.currentUsage.startTime.toDateTime().formatDate("yyyy")
    textThisMonthLastYear.text =
        yearOverYearComparison.currentUsage.startTime.toDateTime().minusYears(1)
            .millis.formatDate("yyyy")
  }

  /**
   * The current-month list gets a shaded 65% estimate bar plus an empty usage bar at scale 0. Both
   * comparison bars are built with a null usage, so their colors are null and, since showCost is
   * left at its default, their text is "0".
   */
  private fun showEmptyState(showCost: Boolean) {
    currentMonthComparisonBarList.add(addEstimateBar(null, DEFAULT_ESTIMATE_SCALE, true, showCost))
    currentMonthComparisonBarList.add(addComparisonBar(null, DEFAULT_THIS_MONTH_USAGE_SCALE))
    thisMonthLastYearComparisonBarList.add(addComparisonBar(null, DEFAULT_LAST_MONTH_USAGE_SCALE))

    animateScaleFactor = DEFAULT_ESTIMATE_SCALE
    comparisonBarLastMonth.setData(thisMonthLastYearComparisonBarList)
    comparisonBarCurrentMonth.setData(currentMonthComparisonBarList)

    imageTrendArrow.visibility = View.INVISIBLE
    textVsLastYear.visibility = View.INVISIBLE
    textComparisonSummary.text = "Missing Data"
  }

  // Ex: 15% higher and arrow rotate
  private fun calculateTrend(yearOverYearComparison: UIYearOverYearComparison) {
    // These views are made visible again because showEmptyState or a trend fallback may have
    // hidden them on an earlier setData call.
    textTrendPercentage.visibility = View.VISIBLE
    textVsLastYear.visibility = View.VISIBLE
    imageTrendArrow.visibility = View.VISIBLE

    // The color is over when the current total is above last year's total, and under otherwise,
    // ties included.
    trendColor = yearOverYearComparison.trendColor()

    setTrendVerbiage(yearOverYearComparison)
  }

  private fun setTrendVerbiage(yearOverYearComparison: UIYearOverYearComparison) {
    // Each fallback hides the percentage, the "vs last year" label and the arrow, and names the
    // year before the current start time.
    // A total of 0.0 last year gives no percentage to compare against.
    if ((yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0) != 0.0) {
      // setData only calls this chain when the current total is non-null, so the trend path below
      // is the one normally taken when last year's total is non-zero.
      if (yearOverYearComparison.currentUsage.totalUnit != null) {
        // comparing to last year so we can do a full year over year comparison
        val comparisonData: ComparisonTrend =
            yearOverYearComparison.usageTrend()
                ?: run {
                  // error in conversion of data, fall back to the no data summary
                  textTrendPercentage.visibility = View.INVISIBLE
                  textVsLastYear.visibility = View.INVISIBLE
                  imageTrendArrow.visibility = View.INVISIBLE
                  textComparisonSummary.text =
                      "You have no data for ${yearOverYearComparison.currentUsage.startTime.toDateTime().minusYears(1)
                          .formatDate("yyyy")}"
                  return
                }
        textTrendPercentage.setTextColor(trendColor)
        // comparisonData.percentage has no sign and no "%". For example 230 against 200 gives
        // "15", shown as "15%".
        textTrendPercentage.text = comparisonData.percentage + "%"
        val wholeText: String =
            comparisonData.percentage + "%" + " " + comparisonData.trend
        val string = resources.getString(R.string.yearOverYearSummaryTrend, wholeText)
        val span = SpannableString(string)
        // The span starts at the fixed offset STARTING_SPAN (44), so the formatted summary string
        // must place its argument at that index. Example: the text "15% higher" has 10 characters
        // and is colored over offsets 44 to 54. An offset past the string's end would make setSpan
        // throw.
        span.setSpan(
          ForegroundColorSpan(trendColor),
          STARTING_SPAN,
          STARTING_SPAN + wholeText.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textComparisonSummary.text = span
        // usageTrend gives 180 degrees for higher and 0 for lower. Its tint uses the same
        // comparison as trendColor, so the arrow and the text agree.
        imageTrendArrow.rotation = comparisonData.rotateAngle
        imageTrendArrow.imageTintList = ColorStateList.valueOf(comparisonData.trendColor)
      } else {
        // error, no usage data
        textTrendPercentage.visibility = View.INVISIBLE
        textVsLastYear.visibility = View.INVISIBLE
        imageTrendArrow.visibility = View.INVISIBLE
        textComparisonSummary.text =
            "You have no data for ${yearOverYearComparison.currentUsage.startTime.toDateTime().minusYears(1)
                .formatDate("yyyy")}"
      }
    } else {
      textTrendPercentage.visibility = View.INVISIBLE
      textVsLastYear.visibility = View.INVISIBLE
      imageTrendArrow.visibility = View.INVISIBLE
      textComparisonSummary.text =
          "You have no data for ${yearOverYearComparison.currentUsage.startTime.toDateTime().minusYears(1)
              .formatDate("yyyy")}"
    }
  }

  private fun setBarData(
    yearOverYearComparison: UIYearOverYearComparison,
    showCost: Boolean
  ) {
    // maxVal is the shared denominator for every bar in this call, so all bars in the card are
    // fractions of the same value.
    var maxVal: Double?
    if (isThisMonth(yearOverYearComparison.currentUsage)) {
      val energyForecast: DomainUsage.Forecast? =
          yearOverYearComparison.currentUsage.forecast

      // Worked example: forecast 300, current 120, last year 250. totalMax is 300, so the estimate
      // bar is 1.0, the usage bar is 120/300 = 0.4, and last year's bar is 250/300, about 0.83.
      if (energyForecast != null) {
        // We have the actual forecast value
        maxVal = yearOverYearComparison.totalMax().toDouble().absoluteValue
        // scale divides the forecast total by totalMax, so here the animation factor equals the
        // estimate bar's length.
        animateScaleFactor = yearOverYearComparison.scale(IntervalConstants.month, showCost)

        currentMonthComparisonBarList.add(
          addEstimateBar(
            energyForecast.totalUnit.absoluteValue,
            energyForecast.totalUnit.scaleComparison(
              maxVal
            ).absoluteValue, false, showCost
          )
        )
        addCurrentUsageBar(
          showCost, yearOverYearComparison.currentUsage,
          true, maxVal
        )
      } else {
        // Here we estimate the current month and show partial values
        if (DateTime.now().dayOfMonth > 3) {
          // Estimated in energy like the other bars; addEstimateBar converts it for cost display.
          val currentEstimation: Double = yearOverYearComparison.currentUsage.calculateEstimate(
            IntervalConstants.month,
            false
          ) ?: 0.0
          // Worked example: an estimate of 280 against last year's 350 gives maxVal 350. The
          // estimate bar is then 0.8, and a current total of 140 gives a usage bar of 0.4.
          val estimateValue = currentEstimation.absoluteValue
          val thisMonthLastYearValue =
              (yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0).absoluteValue

          maxVal = maxOf(estimateValue, thisMonthLastYearValue)

          animateScaleFactor = currentEstimation.scaleComparison(maxVal)

          currentMonthComparisonBarList.add(
            addEstimateBar(
              currentEstimation, currentEstimation.scaleComparison(
                maxVal
              ).absoluteValue, false, showCost
            )
          )

          addCurrentUsageBar(showCost, yearOverYearComparison.currentUsage, true, maxVal)
        } else {
          // Displaying a fully shaded estimate bar filled to 65%
          currentMonthComparisonBarList.add(addEstimateBar(null, DEFAULT_ESTIMATE_SCALE, true, showCost))
          animateScaleFactor = DEFAULT_ESTIMATE_SCALE
          // maxVal is last year's raw total here. The usage bar does not use it, because
          // canEstimate is false and that bar is fixed at 0.1.
          maxVal = yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0

          addCurrentUsageBar(showCost, yearOverYearComparison.currentUsage, false, maxVal)
        }
      }
      // Forecast or Estimation bar has been added - now add last month/year bar
      if ((yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0) == 0.0) {
        thisMonthLastYearComparisonBarList.add(
          addComparisonBar(
            yearOverYearComparison.thisMonthLastYearUsage,
            DEFAULT_LAST_MONTH_USAGE_SCALE,
            showCost
          )
        )
      } else {
        // Comparing this month last year with either energyForecast or estimation
        thisMonthLastYearComparisonBarList.add(
          addComparisonBar(
            yearOverYearComparison.thisMonthLastYearUsage,
            (yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0).round()
                .toDouble()
                .scaleComparison(maxVal).absoluteValue,
            showCost
          )
        )
      }
    } else {
      // Past months are not animated. Clearing the factor keeps an earlier current-month value
      // from being reused.
      animateScaleFactor = null
      // Here the maximum covers only the two actual totals, with no forecast or estimate. Example:
      // current 180 and last year 240 give maxVal 240, bars of 0.75 and 1.0.
      maxVal = maxOf(
        (yearOverYearComparison.currentUsage.totalUnit ?: 0.0)
            .absoluteValue,
        (yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0)
            .absoluteValue
      )
          .absoluteValue

      // This calls the three-argument overload, which only builds the Comparison, so the result is
      // added to the list here. The four-argument overload adds it itself.
      currentMonthComparisonBarList.add(
        addCurrentUsageBar(
          yearOverYearComparison.currentUsage, (yearOverYearComparison.currentUsage.totalUnit ?: 0.0).round()
            .toDouble()
            .scaleComparison(maxVal)
            .absoluteValue, showCost
        )
      )

      // Comparing this month last year with the current usage
      if ((yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0) == 0.0) {
        thisMonthLastYearComparisonBarList.add(
          addComparisonBar(
            yearOverYearComparison.thisMonthLastYearUsage,
            DEFAULT_LAST_MONTH_USAGE_SCALE,
            showCost
          )
        )
      } else {
        thisMonthLastYearComparisonBarList.add(
          addComparisonBar(
            yearOverYearComparison.thisMonthLastYearUsage,
            (yearOverYearComparison.thisMonthLastYearUsage?.totalUnit ?: 0.0).round()
                .toDouble()
                .scaleComparison(maxVal),
            showCost
          )
        )
      }
    }
    // Each ComparisonBar gets its whole list only after every entry for this call has been added.
    comparisonBarLastMonth.setData(thisMonthLastYearComparisonBarList)
    comparisonBarCurrentMonth.setData(currentMonthComparisonBarList)
  }

  /**
   * The totals are rounded to whole units and made absolute before dividing by maxVal. Example:
   * 149.6 becomes 150, and 150/300 gives 0.5. Without an estimate the bar gets a fixed token
   * length of 0.1.
   */
  private fun addCurrentUsageBar(
    showCost: Boolean,
    domainUsage: DomainUsage,
    canEstimate: Boolean,
    maxVal: Double
  ) {
    val scaleFactor: Float =
        if (canEstimate) {
          Math.abs(
            (domainUsage.totalUnit ?: 0.0).round()
                .toDouble()
                .scaleComparison(maxVal)
          )
        } else {
          0.1f
        }
    currentMonthComparisonBarList.add(addCurrentUsageBar(domainUsage, scaleFactor, showCost))
  }

  private fun addComparisonBar(
    usage: DomainUsage?,
    scale: Float,
    showCost: Boolean = false
  ): ComparisonBar.Comparison {
    // Both colors stay null when the usage or its total is null, so a missing last-year month gets
    // a bar with no fill colors.
    val startColor: Int? =
        usage?.totalUnit?.let {
          context.color(R.color.comparisonThisMonthLastYearBar)
        }
    val indicatorColor: Int? =
        usage?.totalUnit?.let {
          context.color(R.color.comparisonThisMonthLastYearBarIndicator)
        }

    // The cost text comes from costString with the currency symbol. The energy text is the rounded
    // absolute total, and a null total gives "0".
    val text: String = if (showCost) {
      val usageInDollars = usage?.let {
        val currencySymbol = getCurrencySymbol()
        it.costString(fuelType, currencySymbol)
      }
      "$usageInDollars"
    } else {
      val usageInEnergy = usage?.totalUnit
      "${usageInEnergy.round()}"
    }
    val textColor: Int = context.color(R.color.comparisonThisMonthLastYearUsageTextColor)
    // drawFlag is false for usage and comparison bars and true only for estimate bars.
    return ComparisonBar.Comparison(scale, startColor, indicatorColor, textColor, text, drawFlag = false)
  }

  private fun addCurrentUsageBar(
    usage: DomainUsage,
    scale: Float,
    showCost: Boolean = false
  ): ComparisonBar.Comparison {
    // Determine the text to display in the center of the bar
    val usageText: String =
        if (showCost) {
          usage.costString(fuelType)
        } else {
          "${usage.totalUnit.round()}"
        }
    // A positive total uses the usage color, a zero or negative total uses the solar gradient
    // start, and a null total falls back to the usage color. The negative case's indicator is that
    // color darkened by 0.1.
    val startColor: Int? =
        usage.totalUnit?.let {
          if (it > 0.0) {
            context.color(R.color.comparisonUsageBar)
          } else {
            context.color(R.color.solar_gradient_start)
          }
        } ?: context.color(R.color.comparisonUsageBar)

    val indicatorColor: Int? =
        usage.totalUnit?.let {
          if (it > 0.0) {
            context.color(R.color.comparisonUsageBar)
          } else {
            context.color(R.color.solar_gradient_start).darken(0.1f)
          }
        }
            ?: context.color(R.color.comparisonUsageBar)
    val textColor: Int = context.color(R.color.comparisonUsageUsageTextColor)
    return ComparisonBar.Comparison(scale, startColor, indicatorColor, textColor, usageText, drawFlag = false)
  }

  /**
   * Add an estimate bar given the estimate usage, scale factor, and shaded flag.
   * isShaded will fill the entire bar with the shaded color
   */
  private fun addEstimateBar(
    usage: Double?,
    scaleFactor: Float,
    isShaded: Boolean,
    showCost: Boolean
  ): ComparisonBar.Comparison {
    // Without a value the text is only the prefix and a unit or currency symbol, as in the shaded
    // bars built by setData and showEmptyState.
    var usageText = if (showCost) {
      val currencySymbol = getCurrencySymbol()
      "est. $currencySymbol"
    } else {
      "est. ${fuelType.unitAbbreviation}"
    }

    // A cost value is energy times the fuel type's multiplier, formatted after the symbol. An
    // energy value is rounded to a whole, absolute number before the unit.
    usage?.let {
      usageText = if (showCost) {
        val currencySymbol = getCurrencySymbol()
        // A cost estimate converts energy with the fuel type's multiplier.
        val usageInDollars = usage.usageToSpending(getEnergyToCostMultiplier(fuelType))
        "est. $currencySymbol${usageInDollars.formatSpendingValue()}"
      } else {
        "est. ${it.round()} ${fuelType.unitAbbreviation}" // Ex: "155 kWh"
      }
    }

    // A shaded bar passes null colors for both its fill and its indicator, leaving those colors to
    // ComparisonBar.
    val startColor: Int? =
        if (isShaded) {
          null
        } else {
          context.color(R.color.comparisonEstimateBar)
        }
    val indicatorColor: Int? =
        if (isShaded) {
          null
        } else {
          context.color(R.color.comparisonEstimateBarIndicator)
        }

    val textColor: Int = context.color(R.color.comparisonEstimateTextColor)
    return ComparisonBar.Comparison(scaleFactor, startColor, indicatorColor, textColor, usageText, drawFlag = true)
  }

  /**
   * The forecast total is used when present, otherwise the month estimate requested with showCost.
   * Either one is divided by totalMax, so the result matches the estimate bar's length when a
   * forecast exists.
   */
  private fun UIYearOverYearComparison.scale(
    duration: Interval,
    showCost: Boolean
  ): Float {
    val forecast: DomainUsage.Forecast? = currentUsage.forecast
    val usageValue: Double = if (forecast != null) {
      forecast.totalUnit
    } else {
      currentUsage.calculateEstimate(duration, showCost) ?: 0.0
    }
    val maxUsage = totalMax()
    return usageValue.toFloat() / maxUsage
  }

  /**
   * Both values are cut to Int, not rounded. The forecast is preferred and the actual total is the
   * fallback. Example: current 120.7 and forecast 300.4 give max(120, 300) = 300.
   */
  private fun UIYearOverYearComparison.maxOfActualVsForecast(): Int {
    val current: Int = currentUsage.totalUnit?.toInt() ?: 0
    val fromForecastComparison: Int = currentUsage.forecast?.totalUnit?.toInt()
        ?: currentUsage.totalUnit?.toInt() ?: 0
    return maxOf(current, fromForecastComparison)
  }

  private fun UIYearOverYearComparison.totalMax(): Int {
    // The absolute value is taken after the max, so a current total of -50 with no forecast counts
    // as 50. Last year's truncated total is also compared as absolute.
    val currentMax: Int = maxOfActualVsForecast().absoluteValue
    val thisMonthLastYear: Int = thisMonthLastYearUsage?.totalUnit?.toInt() ?: 0
    return maxOf(currentMax, thisMonthLastYear.absoluteValue)
  }

  private fun UIYearOverYearComparison.usageTrend(): ComparisonTrend? {
    // One template holds the higher trend (180 degrees, over color) and the lower one is a copy
    // with 0 degrees and the under color. Only the percentage is filled in per case.
    val data =
        ComparisonTrend(
          trend = "higher",
          percentage = "",
          rotateAngle = 180f,
          trendColor = context.color(R.color.comparisonTrendingOver)
        )

    val under =
        data.copy(
          trend = "lower",
          rotateAngle = 0f,
          trendColor = context.color(R.color.comparisonTrendingUnder)
        )
    // Both outer branches compute the same thing. Higher uses ratio*100-100, so 230/200 gives 15.
    // Lower uses (1-ratio)*100, so 150/200 gives 25, and equal totals give lower with 0. Any
    // exception, such as roundToInt on NaN, becomes null through Outcome, and the caller shows the
    // fallback text.
    return try {
      val determinedTrendType =
          if (isThisMonth(currentUsage)) {
            if ((currentUsage.totalUnit ?: 0.0) >
              (thisMonthLastYearUsage?.totalUnit ?: 0.0)
            ) {
              val comparison =
                  (currentUsage.totalUnit ?: 0.0) / (thisMonthLastYearUsage?.totalUnit ?: 0.0)
              data.copy(percentage = (comparison * 100 - 100).roundToInt().absoluteValue.toString())
            } else {
              val comparison =
                  (currentUsage.totalUnit ?: 0.0) / (thisMonthLastYearUsage?.totalUnit ?: 0.0)
              val compLess = 1 - comparison
              under.copy(percentage = (compLess * 100).roundToInt().absoluteValue.toString())
            }
          } else {
            if ((currentUsage.totalUnit ?: 0.0) >
              (thisMonthLastYearUsage?.totalUnit ?: 0.0)
            ) {
              val comparison =
                  (currentUsage.totalUnit ?: 0.0) / (thisMonthLastYearUsage?.totalUnit ?: 0.0)
              data.copy(
                percentage = (comparison * 100 - 100).roundToInt().absoluteValue.toString())
            } else {
              val comparison =
                  (currentUsage.totalUnit ?: 0.0) / (thisMonthLastYearUsage?.totalUnit ?: 0.0)
              val compLess = 1 - comparison
              under.copy(percentage = (compLess * 100).roundToInt().absoluteValue.toString())
            }
          }
      Outcome.Success(determinedTrendType)
    } catch (reason: Exception) {
      Outcome.Error(reason)
    }.successOrNull()
  }

  /**
   * This is the same greater-than test as usageTrend, so a tie counts as under in both places.
   */
  private fun UIYearOverYearComparison.trendColor(): Int =
      if (isThisMonth(currentUsage)) {
        if ((currentUsage.totalUnit ?: 0.0) > (thisMonthLastYearUsage?.totalUnit ?: 0.0)) {
          context.color(R.color.comparisonTrendingOver)
        } else {
          context.color(R.color.comparisonTrendingUnder)
        }
      } else {
        if ((currentUsage.totalUnit ?: 0.0) > (thisMonthLastYearUsage?.totalUnit ?: 0.0)) {
          context.color(R.color.comparisonTrendingOver)
        } else {
          context.color(R.color.comparisonTrendingUnder)
        }
      }

  /**
   * A null max gives 0. Otherwise the result is the absolute ratio, so negative totals still give
   * positive bar lengths.
   */
  private fun Double.scaleComparison(max: Double?): Float =
      max?.let {
        (this / max).toFloat().absoluteValue
      } ?: 0.0f

  /**
   * A null gives 0, and other values round to the nearest Int and drop the sign. Example: -12.6
   * becomes -13, then 13.
   */
  fun Double?.round() = this?.roundToInt()?.absoluteValue ?: 0

  /**
   * percentage is a bare number string. Callers add "%" and the trend word themselves.
   */
  data class ComparisonTrend(
    val trend: String,
    val percentage: String,
    val rotateAngle: Float,
    val trendColor: Int
  )

  companion object {
    /**
     * This scale is used for the empty usage bar in showEmptyState, which draws no length.
     */
    const val DEFAULT_THIS_MONTH_USAGE_SCALE = 0.0f
    /**
     * This is the full length, used for last year's bar whenever its total is zero or null, or the
     * current total is null.
     */
    const val DEFAULT_LAST_MONTH_USAGE_SCALE = 1.0f

    // percentage of total bar size
    const val DEFAULT_ESTIMATE_SCALE = 0.65f

    /**
     * This is the character index in the formatted summary string where the colored trend text
     * begins.
     */
    const val STARTING_SPAN = 44
  }
}
