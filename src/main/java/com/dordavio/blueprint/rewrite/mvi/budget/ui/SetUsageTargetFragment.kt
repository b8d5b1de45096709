/*
 * Lets the user pick a monthly spending target for one fuel type with a slider, a typed amount and
 * a spinner of recommendations built from last month's usage and the same month last year.
 * onResume subscribes to usageTargetViewModel and then requests the saved target. The success
 * callback sizes the slider scale (maxValInCurrency), fills the recommendation list and adapter,
 * and places the slider and its recommended indicator. Both the slider and the text field update
 * the daily, weekly and monthly labels, and slidingInteraction stops the text watcher from
 * reacting to text the slider writes. Saving or clearing dispatches a UsageTarget to
 * updateUsageTargetViewModel, and a loaded result navigates back.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.animation.ValueAnimator

import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.fragmentViewModel
import com.google.android.material.card.MaterialCardView
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.R
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.rewrite.logi
import com.dordavio.blueprint.rewrite.core.currencyCode
import com.dordavio.blueprint.rewrite.core.inputToDouble
import com.dordavio.blueprint.rewrite.core.totalDaysInMonth
import com.dordavio.blueprint.rewrite.core.totalWeeksInMonth
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.core.observeViewModel
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.util.getEnergyToCostMultiplier
import com.dordavio.blueprint.rewrite.usage.ccfToDollars
import com.dordavio.blueprint.rewrite.usage.convertSpendingValueToUsageValue
import com.dordavio.blueprint.rewrite.usage.kWhToDollars
import com.dordavio.blueprint.rewrite.usage.relativeToSpendingScale
import com.dordavio.blueprint.rewrite.usage.usageToSpending
import com.dordavio.blueprint.rewrite.widgets.CustomBudgetSlider
import com.dordavio.blueprint.rewrite.widgets.OnSlideListener
import com.dordavio.blueprint.rewrite.widgets.formatSpendingValue

import java.io.Serializable

import kotlin.math.roundToInt

import org.joda.time.DateTime
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.scope.viewModel

class SetUsageTargetFragment : BaseMvRxFragment(), OnSlideListener {

  /**
   * Upper bound for a typed budget; a larger number in the field is replaced with this value.
   */
  private val MAX_BUDGET_ALLOWED = 3_000

  /**
   * Lower bound applied to typed, slid and saved budgets, and the floor enforced by
   * maxValInCurrency's getter and setter.
   */
  private val MIN_BUDGET_ALLOWED = 5

  /**
   * Worked out once, when the fragment is constructed, from the current date. Daily figures divide
   * by it, so a fragment kept across a month change keeps the old month's length.
   */
  private val daysInMonth = totalDaysInMonth(DateTime.now())

  private val weeksInMonth = DateTime.now().totalWeeksInMonth()

  /**
   * Backing data for the recommendation spinner. It is cleared and refilled on each successful
   * fetch, and cleared again whenever a new view is created.
   */
  private val budgetRecommendationList: MutableList<UsageTargetRecommendation> = mutableListOf()

  /** The month usage the recommended indicator marks 95% of, once the slider's scale is final. */
  private var recommendedIndicatorUsage: Double? = null

  //region ViewModels

  private val updateUsageTargetViewModel: UpdateUsageTargetViewModel by
      getKoin().getScope("ScopeID:Home Activity").viewModel(this)

  companion object {

    // The fuel type is put into the arguments so onCreate can read it back after the fragment is
    // recreated.
    fun newInstance(fuelType: Serializable): SetUsageTargetFragment =
        SetUsageTargetFragment().apply {
          arguments = argsBundle(fuelType)
        }

    private fun argsBundle(fuelType: Serializable) = Bundle().apply {
      putSerializable(ARG_FUEL_TYPE, fuelType)
    }
    /**
     * Constants
     */
    const val ARG_FUEL_TYPE = "Fuel_Type"

    /**
     * The budget slider maximum value will be 50% higher than the given usage target
     * or recommended value
     */
    const val MAX_VAL_MULTIPLIER = 1.5

    const val USAGE_COMPARATOR_MULTIPLIER = 0.95f

    /**
     * Used to set progress to slider when usage target is not available
     */
    const val SLIDER_POSITION_DEFAULT = 0.3f

    /**
     * Reduce budget 5% for the recommended usage target
     */
    const val RECOMMENDED_USAGE_MULTIPLIER = 0.95f

    /**
     * Duration for budget slider animation
     */
    const val SLIDER_ANIMATION_DURATION = 500L

    /**
     * Constant used to set max value for currency for the slider
     */
    const val CURRENCY_DEFAULT = 150
  }

  /**
   * Set only in onCreate from ARG_FUEL_TYPE. Without that argument it stays uninitialised, and the
   * first use (onResume's fetch) throws.
   */
  private lateinit var fuelType: FuelType

  /**
   * Slider range in currency: a slide offset of 1.0 means this many units. Several methods rewrite
   * it, so its value depends on call order. Both accessors clamp it, e.g. a target of 2 gives 2 ×
   * 1.5 = 3, which is stored as 5.
   */
  private var maxValInCurrency: Int = CURRENCY_DEFAULT
    get() = Math.max(field, MIN_BUDGET_ALLOWED)
    set(value) {
      field = Math.max(value, MIN_BUDGET_ALLOWED)
    }

  // region Binding Views

  private lateinit var targetBudgetValue: EditText
  private lateinit var textBudgetUsageEstimate: TextView
  private lateinit var textDailySpendingValue: TextView
  private lateinit var textWeeklySpendingValue: TextView
  private lateinit var textMonthlySpendingValue: TextView
  private lateinit var textDailyEnergyValue: TextView
  private lateinit var textWeeklyEnergyValue: TextView
  private lateinit var textMonthlyEnergyValue: TextView
  private lateinit var usageTargetSpinnerArrayAdapter: UsageTargetRecommendationAdapter
  private lateinit var textBudgetCurrencySymbol: TextView
  private lateinit var textBudgetScreenTitle: TextView
  private lateinit var textClearBudget: TextView
  private lateinit var budgetSlider: CustomBudgetSlider
  private lateinit var budgetInfoBackground: View
  private lateinit var spinnerCV: MaterialCardView
  private lateinit var iconTarget: ImageView
  private lateinit var iconEditBudget: ImageView
  private lateinit var iconClose: ImageView
  private lateinit var spinnerBudgetRecommendation: Spinner
  private lateinit var buttonSetBudget: Button
  private lateinit var loadingProgressBar: ProgressBar
  private lateinit var editBudgetClickBound: View
  /**
   * True only while onSlide writes into targetBudgetValue, so the text watcher skips that change.
   */
  private var slidingInteraction: Boolean = false
  /**
   * Set by the slider through updateBudgetComparator and cleared when a spinner item is picked. It
   * decides whether a slide relabels the selection as custom.
   */
  private var updateComparatorTitle: Boolean = false

  // endregion

  /**
   * VIEW MODEL
   */
  private val usageTargetViewModel: UsageTargetViewModel by fragmentViewModel()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let {
      fuelType = it.getSerializable(ARG_FUEL_TYPE) as FuelType
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_set_budget, container, false)

    // The fragment can outlive its view, so recommendations from an earlier view are dropped
    // before the view is rebuilt.
    budgetRecommendationList.clear()

    targetBudgetValue = view.findViewById(R.id.textBudgetValue)
    textBudgetUsageEstimate = view.findViewById(R.id.textBudgetUsageEstimate)
    textDailySpendingValue = view.findViewById(R.id.textDailySpendingValue)
    textWeeklySpendingValue = view.findViewById(R.id.textWeeklySpendingValue)
    textMonthlySpendingValue = view.findViewById(R.id.textMonthlySpendingValue)
    textDailyEnergyValue = view.findViewById(R.id.textDailyEnergyValue)
    textWeeklyEnergyValue = view.findViewById(R.id.textWeeklyEnergyValue)
    textMonthlyEnergyValue = view.findViewById(R.id.textMonthlyEnergyValue)
    textBudgetCurrencySymbol = view.findViewById(R.id.textBudgetCurrencySymbol)
    textBudgetScreenTitle = view.findViewById(R.id.textBudgetScreenTitle)
    textClearBudget = view.findViewById(R.id.textClearBudget)
    budgetSlider = view.findViewById(R.id.budgetSlider)
    budgetInfoBackground = view.findViewById(R.id.budgetInfoBackground)
    spinnerCV = view.findViewById(R.id.cvRecommendedBudgets)
    iconTarget = view.findViewById(R.id.iconTarget)
    iconEditBudget = view.findViewById(R.id.iconEditBudget)
    iconClose = view.findViewById(R.id.iconClose)
    spinnerBudgetRecommendation = view.findViewById(R.id.spinnerRecommendations)
    buttonSetBudget = view.findViewById(R.id.buttonSetBudget)
    loadingProgressBar = view.findViewById(R.id.loadingProgressBar)
    editBudgetClickBound = view.findViewById(R.id.editBudgetClickBound)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The slider's callbacks (onSlide, updateBudgetComparator) need the bound views, so they are
    // registered only after onCreateView has assigned every lateinit view.
    budgetSlider.setSliderListener(this)
    setEditTextTextWatcher()
    setOnClickListeners()
  }

  override fun onResume() {
    super.onResume()

    // The update result is observed for every resume. Its render function leaves the screen once
    // the target has been saved.
    observeViewModel(
        this, updateUsageTargetViewModel,
        ::renderUpdateUsageTargetState,
        { }
    )

    // The subscription is registered before the fetch is started, so the result reaches the
    // onSuccess handler.
    subscribeToGetUsageTarget()
    usageTargetViewModel.getUsageTarget(fuelType)
  }

  private fun subscribeToGetUsageTarget() {
    // Order matters here. The scale is first set from the target and the slider animates to
    // target/max, e.g. 100 gives a scale of 150 and a position of about 0.667. Building the list
    // then rewrites maxValInCurrency through buildRecommendation or CURRENCY_DEFAULT. A positive
    // target restores its own scale afterwards, and only then is the indicator placed against that
    // final scale.
    usageTargetViewModel.asyncSubscribe(this, UsageTargetViewState::usageTargetSetup,
        onSuccess = {
          updateSliderScale(it.usageTarget.targetValue)
          animateSliderPosition((it.usageTarget.targetValue / maxValInCurrency).toFloat())

          setupRecommendedBudgetSpinnerList(
              targetVal = it.usageTarget.targetValue,
              thisMonthLastYearUsage =
              it.thisMonthLastYearUsage?.let { thisMonthLastYearUsage ->
                getMonthlyValue(thisMonthLastYearUsage)
              } ?: 0.0,
              lastMonthUsage =
              it.lastMonthUsage?.let { lastMonthUsage ->
                getMonthlyValue(lastMonthUsage)
              } ?: 0.0
          )

          setupRecommendedBudgetSpinner()
          addSelectedBudgetRecommendedListener()
          setClearBudgetVisibility(it.usageTarget)

          if (it.usageTarget.targetValue > 0.0) {
            updateSliderScale(it.usageTarget.targetValue)
          }
          recommendedIndicatorUsage?.let { usage -> budgetSlider.setRecommendedIndicator(usage.recommendedIndicator()) }
        })
  }

  /**
   * Uses only the first entry: its cost, or failing that its totalUnit at the fuel type's rate. A
   * null or empty map gives 0.0, which later means no recommendation for that month.
   */
  private fun getMonthlyValue(usage: Map<DomainThing, DomainUsage>?) =
      usage?.values?.let { usageDomain ->
        if (usageDomain.isNotEmpty()) {
          // If the first entry has neither cost nor totalUnit, the expression is null and falls
          // through to 0.0. Which entry counts as first depends on the map's iteration order.
          usageDomain.first().cost ?: usageDomain.first().totalUnit?.let {
            it.usageToSpending(getEnergyToCostMultiplier(fuelType))
          }
        } else null
      } ?: 0.0

  private fun renderUpdateUsageTargetState(state: UpdateUsageTargetViewState) {
    // A non-null loaded result means the save finished, so the screen closes through back
    // navigation. Any other state is only logged.
    if (state.updateUsageTargetLoaded != null) {
      requireActivity().onBackPressed()
    } else {
      logi(this, "Error: Updating usage target")
    }
  }

  private fun setClearBudgetVisibility(usageTarget: UsageTarget?) {
    // The clear option is shown only for a target whose isSet is true. A null target or isSet
    // false hides it.
    if (usageTarget?.let { it.isSet } == true) {
      textClearBudget.visible()
    } else {
      textClearBudget.gone()
    }
  }

  private fun showClearBudgetDialog() {
    val dialogBuilder = AlertDialog.Builder(context)

    val dialogView = layoutInflater.inflate(R.layout.alert_dialog_clear_budget, null)
    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()

    dialogView.findViewById<TextView>(R.id.textPositive)
        .setOnClickListener {
            // Clearing reuses the current input amount but sends isSet = false. If
            // updateUsageTarget receives null, nothing is dispatched.
            updateUsageTarget(usageValue = targetBudgetValue.inputToDouble(), isSet = false)
            alertDialog.dismiss()
        }

    dialogView.findViewById<TextView>(R.id.textNegative).setOnClickListener { alertDialog.dismiss() }

    alertDialog.show()
  }

  /**
   * The scale becomes 1.5 × target, truncated, e.g. 101 gives 151.5 and then 151. A null target
   * leaves the scale unchanged.
   */
  private fun updateSliderScale(targetValue: Double?) {
    targetValue?.let {
      maxValInCurrency = (it * MAX_VAL_MULTIPLIER).toInt()
    }
  }

  /**
   * Puts at most one entry for the saved target first: last month's label if it matches last
   * month, else the month-over-month label if it matches, else a custom entry. Positive month
   * values that were not already used are appended after it. Each appended value also sets
   * recommendedIndicatorUsage, so last month wins when both are present.
   */
  private fun setupRecommendedBudgetSpinnerList(
      targetVal: Double?,
      thisMonthLastYearUsage: Double,
      lastMonthUsage: Double
  ) {

    budgetRecommendationList.clear()
    // Reset so that a fetch without usable month data leaves no stale indicator from an earlier
    // fetch.
    recommendedIndicatorUsage = null

    var addThisMonthLastYearRecommendation = true
    var addLastMonthRecommendation = true
    updateSliderScale(targetVal)

    targetVal?.let {

      // Only the first matching branch runs. When the target matches both months, only last
      // month's entry is built here, and the same-month-last-year entry is appended later.
      when {
        (it.matchesMonthUsage(lastMonthUsage)) -> {
          buildRecommendation(
              titleStringRes = R.string.recommendationLastMonth,
              usageValue = lastMonthUsage
          )
          addLastMonthRecommendation = false
        }
        (it.matchesMonthUsage(thisMonthLastYearUsage)) -> {
          buildRecommendation(
              titleStringRes = R.string.recommendationMonthOverMonth,
              usageValue = thisMonthLastYearUsage
          )
          addThisMonthLastYearRecommendation = false
        }
        else -> {
          budgetRecommendationList.add(
              UsageTargetRecommendation(
                  resources.getString(R.string.recommendationCustom),
                  it
              )
          )
          // A custom target resets the scale to 150. Any later buildRecommendation call in this
          // method replaces that scale again.
          maxValInCurrency = CURRENCY_DEFAULT
        }
      }

    } ?: run {
      maxValInCurrency = CURRENCY_DEFAULT
      // With no target, the slider rests at 30% of the default 150 scale, which is 45.
      animateSliderPosition(SLIDER_POSITION_DEFAULT)
    }

    // The indicator is placed by subscribeToGetUsageTarget once the scale is final; last month wins.
    if (thisMonthLastYearUsage > 0.0 && addThisMonthLastYearRecommendation) {
      recommendedIndicatorUsage = thisMonthLastYearUsage

      buildRecommendation(
          titleStringRes = R.string.recommendationMonthOverMonth,
          usageValue = thisMonthLastYearUsage
      )
    }

    if (lastMonthUsage > 0.0 && addLastMonthRecommendation) {
      recommendedIndicatorUsage = lastMonthUsage

      buildRecommendation(
          titleStringRes = R.string.recommendationLastMonth,
          usageValue = lastMonthUsage
      )

      // Offers 95% of last month, e.g. 200 becomes 190, listed as the recommended budget.
      buildRecommendation(
          titleStringRes = R.string.recommendationRecommended,
          usageValue = lastMonthUsage * RECOMMENDED_USAGE_MULTIPLIER
      )
    }
  }

  private fun buildRecommendation(
      titleStringRes: Int,
      usageValue: Double?
  ) {

    // The label is formatted with the currency code and the value truncated to an Int.
    budgetRecommendationList.add(
        UsageTargetRecommendation(
            resources.getString(titleStringRes, currencyCode(), usageValue?.toInt()),
            usageValue
        )
    )

    // Side effect: each recommendation rescales the slider to 1.5 × its value, rounded. The last
    // recommendation added sets the scale until a caller resets it.
    usageValue?.let { usage ->
      maxValInCurrency = usage.asNewScale()
    }
  }

  private fun addSelectedBudgetRecommendedListener() {
    requireView().findViewById<Spinner>(R.id.spinnerRecommendations).apply {
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            l: Long
        ) {
          with(usageTargetSpinnerArrayAdapter) {
            // Grows the scale to 1.5 × the chosen value when that value would lie beyond the
            // slider's end, so the relative position stays at or below 1.
            getTargetVal(position)?.let { targetValue ->
              if (targetValue > maxValInCurrency) {
                updateSliderScale(targetValue = targetValue)
              }
            }

            // Cleared so that showCustomComparatorTitle leaves the selected label alone until the
            // slider sets the flag again.
            updateComparatorTitle = false

            // The position is the chosen value measured against the current, possibly enlarged,
            // scale. A null value gives null, and animateSliderPosition then does nothing.
            val relativePosition = if (position == 0) {
              getTargetVal(position)?.let { it.relativeToSpendingScale(maxValInCurrency) }
            } else {
              getTargetVal(position)?.relativeToSpendingScale(maxValInCurrency)
            }
            animateSliderPosition(relativePosition)

            requireView().findViewById<TextView>(R.id.textSelectedRecommendation).apply {
              text = getSelectedRecommendation(position)
            }
          }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }

  private fun setupRecommendedBudgetSpinner() {
    usageTargetSpinnerArrayAdapter =
        UsageTargetRecommendationAdapter(requireContext(), budgetRecommendationList)

    requireView().findViewById<Spinner>(R.id.spinnerRecommendations).apply {
      adapter = usageTargetSpinnerArrayAdapter
    }
  }

  private fun animateSliderPosition(scaleFactor: Float?) {
    scaleFactor?.let {
      // Animates from the slider's current scaleFactor to the target fraction over 500 ms with
      // deceleration. Every frame is pushed to updateSliderPosition.
      ValueAnimator.ofFloat(budgetSlider.scaleFactor, it).apply {
        addUpdateListener { valueAnimator ->
          budgetSlider.updateSliderPosition(valueAnimator.animatedValue.toString().toFloat())
        }
        interpolator = DecelerateInterpolator()
        duration = SLIDER_ANIMATION_DURATION
        start()
      }
    }
  }

  /**
   * Set budget input field change listener in order to update the displayed budget values
   */
  private fun setEditTextTextWatcher() {
    targetBudgetValue.addTextChangedListener(object : TextWatcher {

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(s: Editable) {
        // Ignore changes in the budget input field when they are triggered by the slider
        if (!TextUtils.isDigitsOnly(s) || s.isEmpty() || slidingInteraction) {
          return
        }

        // Use input field as budget input source
        var budgetTarget: Float = s.toString().toInt().toFloat()

        // Replacing the text triggers this watcher again with 3000, and that second pass updates
        // the labels. Returning here stops the first pass from also using the oversized value.
        if (budgetTarget > MAX_BUDGET_ALLOWED) {
          targetBudgetValue.setText(MAX_BUDGET_ALLOWED.toString())
          return
        } else if (budgetTarget < MIN_BUDGET_ALLOWED) {
          // Values under 5 are shown as 5 in the labels, but the field keeps what was typed.
          budgetTarget = MIN_BUDGET_ALLOWED.toFloat()
        }

        // Derived figures, e.g. 300 in a 30-day month gives 10 per day. The monthly label shows
        // the whole amount.
        updateTargetValue(textDailySpendingValue, textDailyEnergyValue, budgetTarget / daysInMonth)
        updateTargetValue(textWeeklySpendingValue, textWeeklyEnergyValue, budgetTarget / weeksInMonth.toFloat())
        updateTargetValue(textMonthlySpendingValue, textMonthlyEnergyValue, budgetTarget)
        textBudgetUsageEstimate.text = budgetTarget.toInt().convertSpendingValueToUsageValue(fuelType).toString() + " " + fuelType.unitAbbreviation
      }
    })
  }

  private fun setOnClickListeners() {
    iconClose.setOnClickListener { activity?.onBackPressed() }
    spinnerCV.setOnClickListener { spinnerBudgetRecommendation.performClick() }
    setBudgetButtonClickListener()
    editBudgetClickBound.setOnClickListener {
      // Request input focus and display virtual keyboard
      targetBudgetValue.requestFocus()
      (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(targetBudgetValue, InputMethodManager.SHOW_IMPLICIT)
    }
    textClearBudget.setOnClickListener { showClearBudgetDialog() }
  }

  private fun setBudgetButtonClickListener() {
    buttonSetBudget.setOnClickListener {
      if (targetBudgetValue.text.toString().isNotEmpty()) {
        // The saved value is never below 5, e.g. an input of 2 is sent as 5.
        val budgetValue: Double = (if (targetBudgetValue.inputToDouble() < MIN_BUDGET_ALLOWED) MIN_BUDGET_ALLOWED else targetBudgetValue.inputToDouble()).toDouble()

        // Only electricity and gas are saved. For any other fuel type a tap does nothing.
        when (fuelType) {
          FuelType.ELECTRICITY -> {
            updateUsageTarget(usageValue = budgetValue, isSet = true)
          }
          FuelType.GAS -> {
            updateUsageTarget(usageValue = budgetValue, isSet = true)
          }
          else -> {}
        }
      } else {
        // Shown only for empty text. A typed 0 is saved as 5.
        Toast.makeText(context, "Please select a budget greater than 0", Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * Builds a new target for the current customer and site from DordavioApp, with lastChanged set
   * to now and fixed values for the remaining fields. The reply reaches
   * renderUpdateUsageTargetState.
   */
  private fun updateUsageTarget(usageValue: Double?, isSet: Boolean) {
    usageValue?.let { budget ->

      val usageTarget = UsageTarget(
          energyAliasId = fuelType.value,
          customerId = DordavioApp.currentCustomerId,
          siteId = DordavioApp.siteId,
          isSet = isSet,
          version = 1,
          lastChanged = DateTime.now().toString(),
          changedBy = 1,
          targetValue = budget,
          schemeAliasId = 1,
          multiplier = 1.0
      )

      updateUsageTargetViewModel.dispatch(UpdateUsageTargetViewAction.UpdateUsageTarget(usageTarget = usageTarget))
    }
  }

  /**
   * The budget is the slide fraction times the scale, e.g. 0.4 × 150 = 60. Values at or under 5
   * become 5.
   */
  override fun onSlide(slideOffSet: Float) {
    // Use budget slider progress as the budget input source
    showCustomComparatorTitle()
    clearEditTextFocus()
    // Set before setText so the text watcher ignores this write. It is reset at the end; if it
    // stayed true, typed input would be ignored.
    slidingInteraction = true
    var budgetTarget: Float = maxValInCurrency * slideOffSet

    if (budgetTarget <= MIN_BUDGET_ALLOWED) {
      budgetTarget = MIN_BUDGET_ALLOWED.toFloat()
    }

    updateTargetValue(textDailySpendingValue, textDailyEnergyValue, budgetTarget / daysInMonth)
    updateTargetValue(textWeeklySpendingValue, textWeeklyEnergyValue, budgetTarget / weeksInMonth)
    updateTargetValue(textMonthlySpendingValue, textMonthlyEnergyValue, budgetTarget)

    // The field shows the whole-number budget, e.g. 60.4 is shown as 60.
    targetBudgetValue.setText(budgetTarget.roundToInt().toString())

    textBudgetUsageEstimate.text = budgetTarget.convertSpendingValueToUsageValue(getEnergyToCostMultiplier(fuelType)).toString() + " " + fuelType.unitAbbreviation
    slidingInteraction = false
  }

  /**
   * Relabels the current choice as custom only when the slider has flagged the slide through
   * updateBudgetComparator.
   */
  private fun showCustomComparatorTitle() {
    if (updateComparatorTitle) {
      requireView().findViewById<TextView>(R.id.textSelectedRecommendation)
          .apply {
            text = resources.getString(R.string.recommendationCustom)
          }
    }
  }

  /**
   * Focus is cleared so the field stops taking keyboard input while the slider drives the value.
   */
  private fun clearEditTextFocus() {
    if (targetBudgetValue.hasFocus()) {
      targetBudgetValue.clearFocus()
    }
  }

  override fun updateBudgetComparator(update: Boolean) {
    updateComparatorTitle = update
  }

  /**
   * The spending label is the currency code followed by the formatted value. The matching usage
   * label is filled from the same value.
   */
  private fun updateTargetValue(spendingValueTextView: TextView, usageValueTextView: TextView, value: Float) {
    spendingValueTextView.text = currencyCode() + value.formatSpendingValue()
    updateUsageValue(usageValueTextView, value)
  }

  private fun updateUsageValue(usageValueTextView: TextView, value: Float) {
    // Electricity uses the kWh rate. Every other fuel type uses the ccf rate.
    usageValueTextView.text = value.convertSpendingValueToUsageValue(if (fuelType == FuelType.ELECTRICITY) kWhToDollars() else ccfToDollars()).toString() + " " + fuelType.unitAbbreviation
  }

  /**
   * Slider fraction for 95% of the given usage, limited to a band. Over 0.95 gives 0.85, under 0.1
   * gives 0.15. For example 80 on a 150 scale gives 0.5067 and is used as is, while 200 gives
   * 1.267, which becomes 0.85.
   */
  private fun Double.recommendedIndicator() =
      when {
        (this * RECOMMENDED_USAGE_MULTIPLIER / maxValInCurrency).toFloat() > 0.95f ->
          .85f

        (this * RECOMMENDED_USAGE_MULTIPLIER / maxValInCurrency).toFloat() < 0.1 ->
          .15f

        else ->
          (this * RECOMMENDED_USAGE_MULTIPLIER / maxValInCurrency).toFloat()
      }

  /**
   * Rounds, unlike updateSliderScale, which truncates: 101 gives 151.5, which becomes 152.
   */
  private fun Double.asNewScale(): Int = (this * MAX_VAL_MULTIPLIER).roundToInt()

  /**
   * The target is rounded but the month value is truncated, so a target of 99.6 matches a month of
   * 100.9. A null or non-positive month never matches.
   */
  private fun Double.matchesMonthUsage(monthUsage: Double?): Boolean =
      monthUsage != null &&
          monthUsage > 0.0 &&
          (this.roundToInt() == monthUsage.toInt())

  /*
    BaseMVRx Boilerplate
    Intentionally left blank (ಠ ͟ʖ ಠ)
   */
  override fun invalidate() {}
}
