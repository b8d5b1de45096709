/*
 * Drives the energy usage screen for one fuel type: dial, bar chart, real-time graph, a bottom
 * sheet with the breakdown list, period tabs and a unit toggle. BrainStemUsageViewModel holds the
 * state; invalidate hands each state to UsageStateHandler, and subscriptions made in onResume
 * switch between days and months constraint sets, apply cost and time-of-use flags and toggle
 * real-time mode. Taps, tabs and dial gestures go back to the view model. Call order matters:
 * onCreate sets fuelType and the Epoxy controller, onCreateView builds the constraint sets,
 * onViewCreated creates the sheet behavior and tooltip balloons.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.fragmentViewModel
import com.airbnb.mvrx.withState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dordavio.blueprint.BuildConfig
import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.R
import com.dordavio.blueprint.apiclient.models.access.Feature
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.commons.logger.Log
import com.dordavio.blueprint.devices.ui.energybridge.EnergyBridgeLearnMoreActivity
import com.dordavio.blueprint.devices.ui.manager.add.AssetRequestActivity
import com.dordavio.blueprint.devices.ui.manager.constants.Status
import com.dordavio.blueprint.devices.ui.manager.items.DeviceItem
import com.dordavio.blueprint.domain.customer.assets.Asset
import com.dordavio.blueprint.domain.customer.features.ChannelManager
import com.dordavio.blueprint.extensions.getDimensInt
import com.dordavio.blueprint.extensions.gone
import com.dordavio.blueprint.extensions.invisible
import com.dordavio.blueprint.extensions.getScrollPercentage
import com.dordavio.blueprint.extensions.isVisible
import com.dordavio.blueprint.extensions.visible
import com.dordavio.blueprint.mqttdevices.device.metadata.Protocol
import com.dordavio.blueprint.mqttdevices.device.metadata.Type
import com.dordavio.blueprint.rewrite.TAG
import com.dordavio.blueprint.rewrite.hasEnergyBridge
import com.dordavio.blueprint.rewrite.isMidamSNID
import com.dordavio.blueprint.rewrite.isMidamWithNoEb
import com.dordavio.blueprint.rewrite.core.attachToLifecycle
import com.dordavio.blueprint.rewrite.core.Flavor
import com.dordavio.blueprint.rewrite.core.RxBus
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences
import com.dordavio.blueprint.rewrite.mvi.budget.ui.SetUsageTargetActivity
import com.dordavio.blueprint.rewrite.mvi.core.isToday
import com.dordavio.blueprint.rewrite.mvi.core.isYesterday
import com.dordavio.blueprint.rewrite.mvi.core.toDateTime
import com.dordavio.blueprint.rewrite.mvi.usage.data.AmrGasSyncStatus
import com.dordavio.blueprint.rewrite.mvi.usage.domain.BrainStemBottomSheetData
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventTag
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isAlwaysOn
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.GasAmrLiveDataEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.HeartBeatEvent
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.TooltipEvent
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.BrainStemUsageViewModel
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import com.dordavio.blueprint.rewrite.mvi.util.CustomToolTip
import com.dordavio.blueprint.rewrite.mvi.util.ToolTip
import com.dordavio.blueprint.rewrite.mvi.util.getCostMessageShown
import com.dordavio.blueprint.rewrite.mvi.util.storeCostMessageSeen
import com.dordavio.blueprint.rewrite.mvi.util.unitToCostDialogMessage
import com.dordavio.blueprint.rewrite.mvi.weather.ui.FillWeatherViewModel
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.BottomSheetEpoxyController
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.OnFilterClickedListener
import com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage.UsageTargetEpoxyModel
import com.dordavio.blueprint.rewrite.widgets.BarChart
import com.dordavio.blueprint.rewrite.widgets.BarChartCompoundView
import com.dordavio.blueprint.rewrite.widgets.DialView
import com.dordavio.blueprint.rewrite.widgets.OnFocalIndexChangeListener
import com.dordavio.blueprint.rewrite.widgets.PeriodController
import com.dordavio.blueprint.rewrite.widgets.RealTimeGraph
import com.dordavio.blueprint.rewrite.widgets.SimpleOnNavigationButtonsClicked
import com.dordavio.blueprint.rewrite.widgets.SimpleOnPeriodSelectedListener
import com.dordavio.blueprint.rewrite.widgets.TabLayout
import com.dordavio.blueprint.rewrite.widgets.UnitToggle
import com.dordavio.blueprint.rewrite.widgets.upsell.OnUpSellClickListener
import com.dordavio.blueprint.setup.device.energybridge.EbSetupActivity
import com.dordavio.blueprint.stats.StatTracker
import com.dordavio.blueprint.subscription.activities.selection.view.SubscriptionPlanSelectionActivity
import com.dordavio.blueprint.widget.navigation.HomeBottomNavigationView
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.showAlignBottom
import com.skydoves.balloon.showAlignTop
import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.scope.viewModel

/**
 * Analytics tag for the electricity screen; onResume and onFilterSelected pass the same text to
 * StatTracker as a literal.
 */
const val EVENT_TAG_ELECTRICITY_USAGE = "electricityusage"
const val EVENT_TAG_GAS_USAGE = "gasusage"
/**
 * Event types sent to StatTracker after a fuel tag; several of them appear again as literal text
 * in the handlers below.
 */
const val EVENT_TYPE_PAGE_VIEW = "page_view"
const val EVENT_TYPE_DOLLAR_TOGGLE = "unitdollartoggle_dollar"
const val EVENT_TYPE_UNIT_TOGGLE = "unitdollartoggle_unit"
const val EVENT_TYPE_DISSAG_ALWAYS_ON = "disagg_always on"
const val EVENT_TYPE_FILTER_BUTTON = "filter_button"
const val EVENT_TYPE_FILTER_WEATHER_BUTTON = "filter_button_weather"
const val EVENT_TYPE_DIAL_MAGNIFIED = "dial_magnified"
const val EVENT_TYPE_DRAWER_TAPPED = "drawer_tap"
const val EVENT_TYPE_DRAWER_SWIPED = "drawer_swipe"

/**
 * The back and forward events are this prefix followed by the direction word.
 */
const val EVENT_TYPE_NAV_PREFIX = "DATE_CHANGE_"
const val EVENT_TYPE_NAV_BACK = "DATE_CHANGE_back"
const val EVENT_TYPE_NAV_FORWARD = "DATE_CHANGE_forward"
/**
 * Tracked from the 36-hour upsell button and its delay link; the learn-more one marks the path
 * without premium.
 */
const val EVENT_TYPE_UPSELL_UPGRADE = "upgrade"
const val EVENT_TYPE_UPSELL_WHY_THE_DELAY = "whythedelay"
const val EVENT_TYPE_UPSELL_WHY_THE_DELAY_LEARN_MORE = "whythedelay_learnmore"

/**
 * Same key that onCreate reads from the arguments to choose the fuel type.
 */
const val KEY_FUEL_TYPE_ID = "fuelTypeId"

/**
 * Acts as the budget, filter, upsell and focal-index listener itself, so the Epoxy controller, the
 * dial and the real-time chart all call back into this fragment.
 */
class UsageFragment() :
    BaseMvRxFragment(),
    LifecycleOwner,
    UsageTargetEpoxyModel.OnBudgetClickListener,
    OnFilterClickedListener,
    OnUpSellClickListener,
    OnFocalIndexChangeListener
{

    // Public so the handler classes (bar touch, bill tab, period request, heartbeat) reach the
    // same view model through the fragment.
    val brainStemUsageViewModel: BrainStemUsageViewModel by fragmentViewModel()

    // Resolved lazily from the Koin scope with this id, so that scope must exist when onCreate
    // first reads the property.
    private val fillWeatherViewModel: FillWeatherViewModel by getKoin().getScope("ScopeID:Home Activity").viewModel(this)
    // Shared by both layout switches, so constraint changes animate their bounds over 325 ms with
    // eased start and end.
    private val transition = ChangeBounds().apply {
        interpolator = AccelerateDecelerateInterpolator()
        duration = 325
    }
    // Starting share of the screen for the half-expanded sheet, before
    // setBottomSheetHalfExpandedRatio subtracts the tab height.
    private val defaultBottomSheetHalfExpandedRatio = 0.55F

    lateinit var rootView: CoordinatorLayout
    // Set once in onCreate from the arguments; onViewCreated passes it to every chart, and
    // tracking, dialog and layout branches read it.
    var fuelType = FuelType.ELECTRICITY
    // Created in setupBottomSheetBehavior from onViewCreated; the click, filter, focal-index and
    // real-time handlers read or set its state afterwards.
    lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    // Built in initializeConstraintSets only when the view is created without saved state; the two
    // switch functions apply them.
    private lateinit var monthsConstraintSet: ConstraintSet
    private lateinit var daysConstraintSet: ConstraintSet
    lateinit var periodController: PeriodController
    lateinit var tabLayout: TabLayout
    lateinit var controller: BottomSheetEpoxyController
    // Holds the current toggle, bottom-sheet, dial or weather tooltip; each show method replaces
    // it with a new balloon, and the handler classes check and dismiss it.
    lateinit var toolTipBalloon: Balloon
    private lateinit var unitToggle: UnitToggle
    lateinit var dial: DialView
    private lateinit var progressBarChart: ProgressBar
    private lateinit var constraintLayoutRoot: ConstraintLayout
    private lateinit var usageBreakdownEpoxyRecyclerView: EpoxyRecyclerView
    // Separate balloon for the period tooltip over the bottom sheet, so it can be shown or
    // dismissed without touching toolTipBalloon.
    private lateinit var barGraphToolTipBalloon: Balloon
    private lateinit var backgroundGathering: View
    private lateinit var backgroundGatheringRoot: ConstraintLayout
    private lateinit var textGatheringTitle: TextView
    private lateinit var textGatheringDescription: TextView
    private lateinit var iconGathering: ImageView
    private lateinit var buttonGasAmrUpsell: Button
    private lateinit var backgroundAmrUpsellRoot: ConstraintLayout
    lateinit var barChartCompoundView: BarChartCompoundView
    private lateinit var button36HourRequest: Button
    private lateinit var background36HourUpSellParent: ConstraintLayout
    private lateinit var text36HourUpsellDelay: TextView
    // Public var read by showUpsell from onResume and from switchUiFromMonthsToDays.
    var shouldShowUpsell = false
    var bottomSheetData: BrainStemBottomSheetData? = null
    // Chooses between upgrade and learn-more text and actions in the 36-hour upsell and its
    // dialog.
    private var premiumAvailable = false
    // Set back to true on each weather tap.
    var animateDialWeather = true
    lateinit var realTimeChart: RealTimeGraph
    private lateinit var bottomSheet: LinearLayout
    lateinit var iconCloseRTG: ImageView

    // Attached to the lifecycle at construction and replaced with a fresh attached set in each
    // onResume; showDialLoading clears whatever it holds.
    var disposables: CompositeDisposable = CompositeDisposable().also { it.attachToLifecycle(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the let receives null and falls to the else branch, so only an id
        // equal to GAS's value picks gas; any other number, or none, gives electricity.
        fuelType = arguments?.getInt("fuelTypeId", FuelType.ELECTRICITY.value).let {
            when (it) {
                FuelType.GAS.value -> FuelType.GAS
                else -> FuelType.ELECTRICITY
            }
        }

        // Null subscriptions give false; otherwise any subscription whose lower-cased name is
        // premium makes it true.
        premiumAvailable = AppState.subscriptions?.any { it.name?.toLowerCase() == "premium" } ?: false

        // Built before onCreateView, which attaches it to the Epoxy RecyclerView.
        controller = BottomSheetEpoxyController(this, this, this, fuelType)

        // Reading the delegated property makes Koin create the weather view model now rather than
        // on first use.
        fillWeatherViewModel

        // Called once per fragment creation, before onResume reads any of the view model's state.
        brainStemUsageViewModel.init()
    }

    // Dial and chart layout follow the chosen filter: a thing sets it, null clears it and wipes
    // the chart's breakdown.
    override fun onFilterSelected(domainThing: DomainThing?) {
        // Three separate state reads; the two !! throw if the hide-dial or real-time flag is not
        // loaded yet.
        val currentPeriodTab = withState(brainStemUsageViewModel) { state -> state.currentRequests()?.periodRequest?.interval }
        val hideDial = withState(brainStemUsageViewModel) { state -> state.hideDial()!! }
        val enableRTG = withState(brainStemUsageViewModel) { state -> state.enableRTG()!! }
        when {
            domainThing != null -> {
                // Same texts as EVENT_TAG_ELECTRICITY_USAGE and EVENT_TYPE_DISSAG_ALWAYS_ON,
                // tracked whatever the screen's fuel type.
                if (domainThing.isAlwaysOn()) StatTracker.track("electricityusage", "disagg_always on")
                // The days layout is taken only on the day period with the dial shown and
                // real-time mode off; a week period, or real-time mode on, keeps the current
                // layout.
                if (currentPeriodTab == IntervalConstants.day && !hideDial && !enableRTG) {
                    switchUiFromMonthsToDays()
                }
                brainStemUsageViewModel.onFilterSelected(domainThing)
            }
            else -> {
                // Clearing the filter returns the day period to the days layout whatever the dial
                // and real-time flags are.
                if (currentPeriodTab == IntervalConstants.day) {
                    switchUiFromMonthsToDays()
                }
                // An empty list and a zero pair wipe any breakdown drawn on the chart before the
                // view model drops the filter.
                barChartCompoundView.showDissag(emptyList(), Pair(0, 0))
                brainStemUsageViewModel.clearFilterSelected()
            }
        }
    }

    // Also reached from the weather button in attachViewListeners, which tracks the tap first.
    override fun onWeatherClicked() {
        brainStemUsageViewModel.onWeatherTapped()
        animateDialWeather = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false; the fragment manager adds the returned root to the
        // container.
        rootView = inflater.inflate(
            R.layout.fragment_energy_usage,
            container,
            false
        ) as CoordinatorLayout
        constraintLayoutRoot = rootView.findViewById(R.id.constraintLayoutRoot)
        periodController = rootView.findViewById(R.id.period_controller)
        usageBreakdownEpoxyRecyclerView = rootView.findViewById(R.id.recyclerViewUsage)
        // Attaches the controller built in onCreate; setupEpoxyRecyclerView sets the same
        // controller again from onViewCreated.
        usageBreakdownEpoxyRecyclerView.setController(controller)
        dial = rootView.findViewById(R.id.dial)
        tabLayout = rootView.findViewById(R.id.tabLayout)
        progressBarChart = rootView.findViewById(R.id.progressBarChart)
        unitToggle = rootView.findViewById(R.id.unitToggle)
        backgroundGatheringRoot = rootView.findViewById(R.id.backgroundGatheringRoot)
        backgroundGathering = rootView.findViewById(R.id.backgroundGathering)
        iconGathering = rootView.findViewById(R.id.iconGathering)
        textGatheringTitle = rootView.findViewById(R.id.textGatheringTitle)
        textGatheringDescription = rootView.findViewById(R.id.textGatheringDescription)
        barChartCompoundView = rootView.findViewById(R.id.barChartCompoundView)
        bottomSheet = rootView.findViewById(R.id.bottomSheet)
        backgroundAmrUpsellRoot = rootView.findViewById(R.id.backgroundAmrUpsellRoot)
        buttonGasAmrUpsell = rootView.findViewById(R.id.buttonGasAmrUpsell)
        // These three are looked up inside the constraint root, a descendant of rootView.
        background36HourUpSellParent = constraintLayoutRoot.findViewById(R.id.background36HourUpSellParent)
        button36HourRequest = constraintLayoutRoot.findViewById(R.id.button36HourRequest)
        text36HourUpsellDelay = constraintLayoutRoot.findViewById(R.id.text36HourUpsellDelay)
        realTimeChart = rootView.findViewById(R.id.realTimeChart)
        iconCloseRTG = rootView.findViewById(R.id.iconCloseRTG)

        // apply returns the non-null bundle, so the run block executes only when there is no saved
        // state, that is on a fresh creation.
        savedInstanceState?.apply {
        } ?: run {
            // Cloned from the freshly inflated layout, so both sets start from the XML constraints
            // before any switch changes them.
            initializeConstraintSets()
            setTabLayoutVisibility()
            setDialVisibility()
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment receives focal-index, pan and scope callbacks from both the dial and the
        // real-time chart.
        dial.onFocalIndexChangeListener = this
        dial.fuelType = fuelType
        unitToggle.setFuelType(fuelType)
        realTimeChart.fuelType = fuelType
        realTimeChart.onFocalIndexChangeListener = this
        barChartCompoundView.setFuelType(fuelType)

        // Uses the historical-data flag stored on earlier runs; updateSharedPreferences refreshes
        // it later in onResume.
        updateGatheringViewVisibility()

        setupTabLayout()
        setupEpoxyRecyclerView()
        // Reads the tab layout's visibility, set in onCreateView on a fresh start, to choose the
        // peek height.
        setupBottomSheetBehavior()

        // The half expanded ratio depends on measured view heights.
        OneShotPreDrawListener.add(rootView) {
            setBottomSheetHalfExpandedRatio()
        }

        periodController.setOnClickListener {
            StatTracker.track(fuelType.eventTag(), "drawer_tap")
            // Cycles the sheet: half-expanded goes to collapsed, collapsed or expanded go to half;
            // dragging, settling or hidden states are left as they are.
            bottomSheetBehavior.state = when (bottomSheetBehavior.state) {
                BottomSheetBehavior.STATE_HALF_EXPANDED -> BottomSheetBehavior.STATE_COLLAPSED
                BottomSheetBehavior.STATE_COLLAPSED -> BottomSheetBehavior.STATE_HALF_EXPANDED
                BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_HALF_EXPANDED
                else -> bottomSheetBehavior.state
            }
        }

        // Closing the real-time graph only clears the flag; enableRTGChanged reacts through the
        // subscription.
        iconCloseRTG.setOnClickListener { brainStemUsageViewModel.enableRTG(false) }

        unitToggle.setOnClickListener {
            // The tap goes to the view model; the show-cost subscription then pushes the result to
            // the widgets.
            brainStemUsageViewModel.onCostTapped()
            dismissToolTips()
        }

        //setup tooltip
        toolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_TOGGLE).create(requireContext(), this)

        // Initial period balloon; showPeriodToolTip replaces it with one matching the interval.
        barGraphToolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_PERIOD_DAY).create(requireContext(), this)

        // Any click on the host activity's bottom navigation closes open tooltips, so the activity
        // must contain that view.
        requireActivity().findViewById<HomeBottomNavigationView>(R.id.tabs).setOnClickListener { dismissToolTips() }
    }

    // Shows the gas AMR upsell only with no energy bridge and an AMR site; it hides the gathering
    // overlay and locks the tabs.
    private fun showGasAmrEBUpsell() {
        if (!hasEnergyBridge() && isGasAmr()) {
            hideGatheringViews()
            showGasAmrUpsell()
            tabLayout.lockTabLayout()
        }
    }

    // Hides all five views of the data-gathering overlay; showGatheringViews reverses it.
    private fun hideGatheringViews() {
        backgroundGatheringRoot.gone()
        backgroundGathering.gone()
        iconGathering.gone()
        textGatheringTitle.gone()
        textGatheringDescription.gone()
    }

    private fun showGatheringViews() {
        // An empty click listener makes the overlay consume taps, so views underneath do not
        // receive them.
        backgroundGathering.setOnClickListener { }
        backgroundGatheringRoot.visible()
        backgroundGathering.visible()
        iconGathering.visible()
        textGatheringTitle.visible()
        textGatheringDescription.visible()
    }

    private fun showGasAmrUpsell() {
        backgroundAmrUpsellRoot.visible()
        // The empty listener likewise stops taps reaching the screen underneath.
        backgroundAmrUpsellRoot.setOnClickListener { }
        buttonGasAmrUpsell.text = if (hasEbRequests()) {
            resources.getText(R.string.up_sell_amr_eb_setup).toString()
        } else {
            resources.getText(R.string.up_sell_amr_request_cta).toString()
        }
        buttonGasAmrUpsell.text = if (AppState.hasSubscriptionsAvailable()) {
            "Get ${resources.getText(R.string.up_sell_upgrade)}"
        } else {
            resources.getText(R.string.up_sell_get_energy_bridge)
        }
    }

    // A stored true hides the gathering overlay; any other value shows it.
    private fun updateGatheringViewVisibility() {
        when (NonVolatileSharedPreferences().getAnyHistoricalDataNotNull(requireContext())) {
            true -> hideGatheringViews()
            else -> showGatheringViews()
        }
    }

    // MvRx calls this on state changes; each state goes to a new UsageStateHandler bound to this
    // fragment.
    override fun invalidate() {
        withState(brainStemUsageViewModel) { UsageStateHandler(this)(it) }
    }

    // Clearing first disposes every pending subscription in disposables, including the preference
    // reads started by updateSharedPreferences.
    fun showDialLoading() {
        disposables.clear()
        // After 50 ms, on the main thread, the dial is set to loading and its progress bar shown;
        // the subscription joins disposables, so a later clear cancels it.
        Single.just(true).delay(50, TimeUnit.MILLISECONDS).observeOn(
            AndroidSchedulers.mainThread()).subscribe(
            { show ->
                dial.loading = show
                rootView.findViewById<ProgressBar>(R.id.dialLoadingProgressBar).visibility =
                    View.VISIBLE
            }
        ).addTo(disposables)
    }

    override fun onResume() {
        super.onResume()

        // Page view tagged by fuel; the literals equal the electricity, gas and page-view
        // constants above.
        StatTracker.track(
            if (fuelType == FuelType.ELECTRICITY){ "electricityusage"}else{ "gasusage" },
            "page_view"
        )
        // A fresh set each resume, made before updateSharedPreferences so that its subscriptions
        // land in the new set.
        disposables = CompositeDisposable().also { it.attachToLifecycle(this) }
        updateSharedPreferences()

        brainStemUsageViewModel.updateCurrentUsage()
        brainStemUsageViewModel.getBillingCycles()
        // Re-requests usage for the stored requests with the current cost flag; nothing happens
        // until requests exist, and the !! throws while the cost flag is unloaded.
        withState(brainStemUsageViewModel) { state -> state.currentRequests()?.let { brainStemUsageViewModel.getUsage(it, state.showCost()!!) } }

        // Bus events are subscribed on io and delivered on the main thread, where the consumers
        // touch views; each stream is tied to the lifecycle.
        RxBus.listen(HeartBeatEvent::class.java).map(HeartBeatUsageMapper).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(HeartBeatConsumer(this)).attachToLifecycle(this)
        RxBus.listen(GasAmrLiveDataEvent::class.java).map(GasAmrUsageMapper).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(::onGasAmrLive).attachToLifecycle(this)
        // Sync progress is only followed on the gas screen; a status of 100 or more counts as
        // complete, so 60 is passed on as 60 and marks both the dial and chart incomplete.
        if (fuelType == FuelType.GAS) {
            RxBus.listen(AmrGasSyncStatus::class.java).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe{
                dial.syncComplete = it.status >= 100
                barChartCompoundView.gasAmrSyncStatus = it.status
                barChartCompoundView.gasAmrSyncComplete = it.status >= 100
            }.attachToLifecycle(this)
        }
        RxBus.listen(TooltipEvent::class.java).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe{
            // Each tooltip event toggles: an open balloon closes, otherwise the weather tooltip
            // shows if not yet seen.
            if (toolTipBalloon.isShowing) dismissToolTips() else showWeatherToolTip()
        }.attachToLifecycle(this)

        // A user who has already seen the welcome message gets the dial tooltip now; on a first
        // run it follows the welcome dialog's dismissal instead.
        if (DordavioApp.nonVolatileSharedPref.getHasNewUiWelcomeMessageBeenViewed(requireContext())) {
            showDialToolTip()
        }

        // Each resume adds a new demand subscription when an energy bridge exists.
        setupEnergyBridge()
        // The filter tab appears only on the electricity screen with an energy bridge.
        periodController.showFilterTab(hasEnergyBridge() && fuelType == FuelType.ELECTRICITY)

        attachViewListeners()

        setupUsageEpoxyRVScrollListener()

        // Registered on each resume, after the views and sheet behavior exist, since every
        // callback touches them.
        subscribeToPeriodRequestChanges()
        subscribeToShowCost()
        subscribeToTouEnabled()
        subscribeToShowWeather()
        subscribeToFiltersTapped()
        subscribeToEnableRTG()
        subscribeToHideDial()

        // The welcome dialog shows once and never for the two flavors compared here.
        if (!DordavioApp.nonVolatileSharedPref.getHasNewUiWelcomeMessageBeenViewed(requireContext()) &&
            (Flavor.MIDAMERICAN.flavorName != BuildConfig.FLAVOR && Flavor.BCHYDRO.flavorName != BuildConfig.FLAVOR)) {
            showWelcomeMessageDialog()
        }
        // Applies the current upsell flag to the dial and banner on every resume.
        showUpsell(shouldShowUpsell)

        // A gas screen without AMR removes the dial from the layout.
        if (fuelType == FuelType.GAS) {
            if (!isGasAmr()) {
                rootView.findViewById<DialView>(R.id.dial).gone()
            }
        }
    }

    // asyncSubscribe runs the lambda with each loaded value of the selected property, for as long
    // as this fragment's lifecycle allows.
    private fun subscribeToHideDial() {
        brainStemUsageViewModel.asyncSubscribe(this, UsageScreenState::selectHideDialAsync) {
            hideDialChanged(it)
        }
    }

    private fun subscribeToPeriodRequestChanges() {
        // Each loaded request set goes to a new PeriodRequestListener, which picks the days or
        // months layout.
        brainStemUsageViewModel.asyncSubscribe(this, UsageScreenState::selectPeriodRequestAsync) { async ->
            PeriodRequestListener(this)(async)
        }
    }

    // Panning the dial turns real-time mode on when it is off; an unloaded flag throws through !!.
    override fun onPanStart() {
        withState(brainStemUsageViewModel) { state ->
            if (!state.enableRTG()!!) {
                brainStemUsageViewModel.enableRTG(true)
            }
        }
    }

    // The centre tap toggles real-time mode: off turns on, on turns off.
    override fun centerDialClicked() {
        withState(brainStemUsageViewModel) { state ->
            if (!state.enableRTG()!!) {
                brainStemUsageViewModel.enableRTG(true)
            } else {
                brainStemUsageViewModel.enableRTG(false)
            }
        }
    }

    // The chart follows the dial's focal index only when minute summation data with dial data is
    // loaded; in real-time mode a half-expanded sheet also collapses.
    override fun onFocalIndexChanged(index: Int) {
        withState(brainStemUsageViewModel) { state ->
            state.minuteSummationData()?.apply {
                if (dialData != null) {
                    realTimeChart.focalPointIndex = index
                }
            }
            if (state.enableRTG()!! && bottomSheetBehavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    // Pan and scope callbacks from the real-time chart are mirrored on the dial.
    override fun onPanIndexChanged(index: Int) {
        dial.rotateToPan(index)
    }

    override fun onScopeChange(scopeAngleSize: Float) {
        dial.cutoutOverlaySweepingAngle = scopeAngleSize
    }

    // The day arrows act like the period controller's back and forward buttons, but without
    // tracking an event.
    override fun onPreviousDayClicked() {
        brainStemUsageViewModel.onBackTapped()
    }

    override fun onNextDayClicked() {
        brainStemUsageViewModel.onForwardTapped()
    }

    override fun panToMinuteOfDay() {
        realTimeChart.panToMinuteOfDay()
    }


    private fun subscribeToEnableRTG() {
        brainStemUsageViewModel.asyncSubscribe(this, UsageScreenState::selectEnableRTGAsync) { enableRTG ->
            enableRTGChanged(enableRTG)
        }
    }

    private fun subscribeToFiltersTapped() {
        brainStemUsageViewModel.asyncSubscribe(this, UsageScreenState::selectFiltersTappedAsync) { filtersTapped ->
            filtersTapped(filtersTapped)
        }
    }

    private fun subscribeToShowWeather() {
        // Each loaded weather flag goes to a new ShowWeatherHandler.
        brainStemUsageViewModel.asyncSubscribe(this, UsageScreenState::selectShowWeatherAsync) { showWeather ->
            ShowWeatherHandler(this)(showWeather)
        }
    }

    private fun subscribeToTouEnabled() {
        // selectSubscribe fires on each change of the value; invoke returns null until loaded,
        // which the !! turns into an exception. Accounts that are not time-of-use capable always
        // get false on all three widgets.
        brainStemUsageViewModel.selectSubscribe(this, UsageScreenState::selectTouEnabled) { async ->
            if (AppState.isTouCapable()) {
                dial.touEnabled = async.invoke()!!
                realTimeChart.touEnabled = async.invoke()!!
                barChartCompoundView.touEnabled = async.invoke()!!
            } else {
                dial.touEnabled = false
                realTimeChart.touEnabled = false
                barChartCompoundView.touEnabled = false
            }
        }
    }

    private fun subscribeToShowCost() {
        // Turning cost on shows the explanation dialog once per fuel type, the empty branch being
        // the already-seen case; every change, on or off, then goes to the toggle, dial, chart,
        // bar chart and sheet controller.
        brainStemUsageViewModel.selectSubscribe(this, UsageScreenState::selectShowCost) { async ->
            if (async.invoke()!!) {
                if (fuelType.getCostMessageShown(requireContext())) {
                } else {
                    showCostDialog()
                }
            }
            unitToggle.setShowCost(async.invoke()!!)
            dial.showCost = async.invoke()!!
            realTimeChart.showCost = async.invoke()!!
            barChartCompoundView.showCost(async.invoke()!!)
            controller.showCost = async.invoke()!!
        }
    }

    // Shown: the dial fades to 0.1 alpha behind the 36-hour banner and its two click handlers are
    // wired; hidden: full alpha and the banner gone.
    fun showUpsell(shouldShowUpsell: Boolean) {
        if (shouldShowUpsell) {
            dial.alpha = 0.1f
            button36HourRequest.text = if (premiumAvailable) {
                "Get ${resources.getText(R.string.up_sell_upgrade)}"
            } else {
                "Learn More"
            }
            background36HourUpSellParent.visible()
            setUpSellRequestButton()
            setUpSellInfoCTA()
        } else {
            dial.alpha = 1f
            background36HourUpSellParent.gone()
        }
    }

    // Every part must hold: timestamp today or yesterday, day period, no energy bridge,
    // electricity, no gathering overlay; then, with no subscriptions, no bridge request may exist,
    // otherwise the LITE plan decides. For example yesterday, day, electricity, no subscriptions
    // and one bridge request gives false.
    fun shouldShow36HourUpsell(
        timeStamp: Long,
        periodRequest: BrainStemUsageRequest
    ): Boolean {
        return (timeStamp.toDateTime().isToday() || timeStamp.toDateTime().isYesterday()) &&
                periodRequest.interval == IntervalConstants.day &&
                !hasEnergyBridge() && fuelType == FuelType.ELECTRICITY && !backgroundGathering.isVisible &&
                if (AppState.subscriptions.isNullOrEmpty()) {
                    !hasEbRequests()
                } else {
                    AppState.isInLITESubscription()
                }
    }

    private fun setUpSellInfoCTA() {
        // The delay link tracks its tap and opens the explanation dialog.
        text36HourUpsellDelay.setOnClickListener {
            StatTracker.track(fuelType.eventTag(), "whythedelay")
            showEnergyBridge36HourUpsellDialog()
        }
    }

    private fun setUpSellRequestButton() {
        // Codes passed to onUpgradeClick: 1 opens plan selection, 2 starts the bridge request.
        button36HourRequest.setOnClickListener {
            if (premiumAvailable) {
                StatTracker.track(fuelType.eventTag(), "upgrade")
                onUpgradeClick(1)
            } else {
                StatTracker.track(fuelType.eventTag(), "whythedelay_learnmore")
                onUpgradeClick(2)
            }
        }
    }

    // The CTA acts only while the dialog shows and leaves it open; premium users get plan
    // selection, others the bridge learn-more screen.
    private fun showEnergyBridge36HourUpsellDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = layoutInflater.inflate(R.layout.dialog_eb_36_hour_upsell, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        val btnCta = dialogView.findViewById<TextView>(R.id.textLearnMoreCTA)
        val btnCancel = dialogView.findViewById<TextView>(R.id.textGotItCBA)
        btnCta.setOnClickListener {
            if (dialog.isShowing) {
                if (premiumAvailable) {
                    onUpgradeClick(1)
                } else {
                    startActivity(Intent(context, EnergyBridgeLearnMoreActivity::class.java))
                }
            }
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        // Clears the window background so only the inflated layout draws.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnDismissListener { dialog.dismiss() }
        dialog.show()
    }

    // Marks the message viewed right after showing it, so a later resume skips it even if the
    // dialog stays open; closing it shows the dial tooltip.
    private fun showWelcomeMessageDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = layoutInflater.inflate(R.layout.dialog_new_energy_experience, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        val btnCta = dialogView.findViewById<TextView>(R.id.textCTA)
        btnCta.setOnClickListener { dialog.dismiss() }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnDismissListener { showDialToolTip() }
        dialog.show()
        DordavioApp.nonVolatileSharedPref.storeWelcomeMessageViewed(requireContext())
    }

    // Shows at most once, since the stored flag is set right after showing; the bill tab handler,
    // the period listener and the weather checks all call this.
    fun showNoWeatherForBillTabDialog() {
        if (!DordavioApp.nonVolatileSharedPref.getBillTabErrorViewed(requireContext())) {
            val builder = AlertDialog.Builder(requireContext())
            val dialogView = layoutInflater.inflate(R.layout.dialog_no_weather_for_bill, null)
            builder.setView(dialogView)
            val dialog = builder.create()
            val textCTA = dialogView.findViewById<TextView>(R.id.textBillTabNoWeatherTitle)
            textCTA.text = "${resources.getString(R.string.no_weather_for_bill_title)} ${String(Character.toChars(0x1F52E))}"
            val btnCta = dialogView.findViewById<TextView>(R.id.textCTA)
            btnCta.setOnClickListener { dialog.dismiss() }
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Closing leads into the dial tooltip, which also shows only once.
            dialog.setOnDismissListener { showDialToolTip() }
            dialog.show()
            DordavioApp.nonVolatileSharedPref.storeBillTabWeatherErrorViewed(requireContext())
        }
    }

    // Only with an energy bridge: its RxJava 1 demand stream is bridged to RxJava 2 and held for
    // the fragment's lifecycle; values are ignored and errors printed.
    private fun setupEnergyBridge() {
        DordavioApp.energyBridge?.run {
            RxJavaInterop.toV2Observable(onInstantDemandUpdated())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { it.printStackTrace() })
                .attachToLifecycle(this@UsageFragment)
        }
    }

    private fun setupUsageEpoxyRVScrollListener() {
        usageBreakdownEpoxyRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Card elevation follows how far the breakdown list is scrolled.
                periodController.setCardElevation(usageBreakdownEpoxyRecyclerView.getScrollPercentage())
            }
        })
    }

    override fun onBudgetClicked() {
        val intent = Intent(context, SetUsageTargetActivity::class.java)
        // The fuel type goes under the extra name Fuel_Type.
        intent.putExtra("Fuel_Type", fuelType)
        startActivity(intent)
    }

    // Codes: 1 plan selection, 2 an asset request prefilled for a zigbee energy bridge not yet
    // requested, 3 bridge setup; any other value does nothing.
    override fun onUpgradeClick(i: Int) {
        if (i == 1) {
            val intent = Intent(context, SubscriptionPlanSelectionActivity::class.java)
            startActivity(intent)
        } else if (i == 2) {
            val deviceItem = DeviceItem.Builder()
                .setAssetType(Asset.Type.ENERGY_BRIDGE)
                .setDeviceType(Type.ENERGY_BRIDGE)
                .setProtocol(Protocol.ZIGBEE)
                .setIcon(R.drawable.ic_devices_eb_connected_icon)
                .setName("Energy Bridge")
                .setCost("Free")
                .setStatusFlags(EnumSet.of(Status.NOT_YET_REQUESTED)).build()
            val requestIntent = Intent(context, AssetRequestActivity::class.java)
            requestIntent.putExtra("deviceItem", deviceItem)
            startActivity(requestIntent)
        } else if (i == 3) {
            val setupIntent = Intent(requireContext(), EbSetupActivity::class.java)
            startActivity(setupIntent)
        }
    }

    private fun setupEpoxyRecyclerView() {
        usageBreakdownEpoxyRecyclerView.setController(controller)
    }

    private fun doesEbExist(): Boolean {
        return DordavioApp.energyBridge != null
    }

    private fun isEbRequestEnabled(): Boolean {
        // Requests count as enabled unless the feature that disables them is on, with false passed
        // as its default.
        return !(ChannelManager.getInstance().isFeatureEnabled(Feature.DisableEbRequests, false))
    }

    private fun hasEbRequests(): Boolean {
        // True when the site has any asset request whose type id is 0; a missing site gives false.
        return DordavioApp.site?.let { it.assetRequests.any { asset -> asset.assetType.id == 0 } } ?: false
    }

    // Gas: true with no energy bridge. Electricity with no bridge: without subscriptions, true
    // when requests are enabled and none exists; with subscriptions, the LITE plan decides. Any
    // bridge gives false; for example electricity, no bridge, no subscriptions and requests
    // disabled gives false.
    fun showUpSellCard(): Boolean {
        if (fuelType == FuelType.GAS) {
            if (!doesEbExist()) {
                return true
            }
        } else {
            if (!doesEbExist()) {
                return if (AppState.subscriptions.isNullOrEmpty()) {
                    if (isEbRequestEnabled()) {
                        !hasEbRequests()
                    } else {
                        false
                    }
                } else {
                    AppState.isInLITESubscription()
                }
            }
        }
        return false
    }

    fun setupBottomSheetBehavior() {
        // view!! needs a created view, so this runs from onViewCreated or later; the sheet is
        // found inside the root coordinator.
        bottomSheetBehavior = BottomSheetBehavior.from(view!!.findViewById<CoordinatorLayout>(R.id.root).run {
            findViewById<LinearLayout>(R.id.bottomSheet)
        })
        // With fitToContents off the sheet gets a half-expanded stop, which
        // setBottomSheetHalfExpandedRatio positions later.
        bottomSheetBehavior.isFitToContents = false
        // Peek height is the sheet header, plus the period tab height when the tabs are visible.
        bottomSheetBehavior.peekHeight = if (tabLayout.visibility == View.VISIBLE){
                requireContext().getDimensInt()[R.dimen.heightBottomSheetHeader] + requireContext().getDimensInt()[R.dimen.heightPeriodTab]
        } else {
            requireContext().getDimensInt()[R.dimen.heightBottomSheetHeader]
        }

        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            // onSlide fires repeatedly during a drag, so the swipe event is tracked many times per
            // gesture and the chart margins follow the sheet as it moves.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                StatTracker.track(fuelType.eventTag(), "drawer_swipe")
                updateConstraintRootMargins()

                // Change background of tabLayout
                if (slideOffset < 0.5) {
                    // Below half the slide the tabs keep zero tint; from there they take the
                    // offset itself, so 0.3 gives 0 and 0.8 gives 0.8.
                    tabLayout.updateBackgroundColor(0f)
                } else {
                    tabLayout.updateBackgroundColor(slideOffset)
                }

            }
        })

        // Sets the configured behavior on the sheet's coordinator layout params.
        bottomSheet.updateLayoutParams<CoordinatorLayout.LayoutParams> { behavior = bottomSheetBehavior }
    }

    fun setBottomSheetHalfExpandedRatio() {
        // The tab height is removed as a share of the root, e.g. 0.55 minus 110/2200 gives 0.50;
        // it runs from the pre-draw listener so both heights are measured.
        val halfExpandedRatio = defaultBottomSheetHalfExpandedRatio - if (tabLayout.isVisible){
                tabLayout.height.toFloat() / constraintLayoutRoot.height
        } else {
            0f
        }
        bottomSheetBehavior.halfExpandedRatio = halfExpandedRatio
        // A positive ratio is saved in AppState, where sheetCover reads it; otherwise the last
        // saved ratio is reused.
        if (bottomSheetBehavior.halfExpandedRatio > 0){
            AppState.halfExpandedRatio = bottomSheetBehavior.halfExpandedRatio
        } else {
            bottomSheetBehavior.halfExpandedRatio = AppState.halfExpandedRatio
        }

        //reset the bottom sheet behavior
        bottomSheet.updateLayoutParams<CoordinatorLayout.LayoutParams> { behavior = bottomSheetBehavior }
    }


    // beginDelayedTransition must precede applyTo for the constraint change to animate; the chart
    // margins are then recomputed for the current sheet and mode.
    fun switchUiFromDaysToMonths() {
        TransitionManager.beginDelayedTransition(constraintLayoutRoot, transition)
        monthsConstraintSet.applyTo(constraintLayoutRoot)
        updateConstraintRootMargins()
        if (fuelType == FuelType.GAS) showGasAmrEBUpsell()
    }

    // The days layout also re-applies the 36-hour upsell; on gas both layouts re-check the AMR
    // upsell.
    fun switchUiFromMonthsToDays() {
        TransitionManager.beginDelayedTransition(constraintLayoutRoot, transition)
        daysConstraintSet.applyTo(constraintLayoutRoot)
        updateConstraintRootMargins()
        showUpsell(shouldShowUpsell)
        if (fuelType == FuelType.GAS) showGasAmrEBUpsell()
    }

    // Each chart's params are the receiver of its margin lambda, run against the current state,
    // then set back so the view lays out again.
    fun updateConstraintRootMargins() {
        (barChartCompoundView.layoutParams as ConstraintLayout.LayoutParams).run {
            withState(brainStemUsageViewModel, barChartMarginUpdater())
            barChartCompoundView.layoutParams = this
        }
        (realTimeChart.layoutParams as ConstraintLayout.LayoutParams).run {
            withState(brainStemUsageViewModel, realTimeMarginUpdater())
            realTimeChart.layoutParams = this
        }
    }

    private fun initializeConstraintSets() {
        // Months: the dial is pinned above the top edge, its bottom on the parent top, and the bar
        // chart starts at the top.
        monthsConstraintSet = ConstraintSet().apply {
            clone(constraintLayoutRoot)
            connect(R.id.dial, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.dial, ConstraintSet.TOP, R.id.guidelineBottomSheetExpandedTop, ConstraintSet.BOTTOM)
            connect(R.id.barChartCompoundView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }

        // Days: the bar chart starts at the half-expanded guideline when the dial shows, else at
        // the expanded-chart guideline.
        daysConstraintSet = ConstraintSet().apply {
            clone(constraintLayoutRoot)
            if (!shouldShowDial()) {
                connect(R.id.barChartCompoundView, ConstraintSet.TOP, R.id.guideLineBarChartExpanded, ConstraintSet.TOP)
            } else {
                connect(R.id.barChartCompoundView, ConstraintSet.TOP, R.id.guidelineBottomSheetHalfExpandedTop, ConstraintSet.TOP)
            }

            // Gas without AMR keeps the dial above the screen; otherwise it spans from the top
            // down to the half-expanded guideline.
            if (fuelType == FuelType.GAS && !isGasAmr()) {
                connect(R.id.dial, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                connect(R.id.dial, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(R.id.dial, ConstraintSet.BOTTOM, R.id.guidelineBottomSheetHalfExpandedTop, ConstraintSet.TOP)
            }
        }
    }

    private fun attachViewListeners() {
        // The four callbacks are back, forward, weather and filter, in that order; each tracks its
        // event first.
        periodController.setOnPeriodSelectedListener(
            SimpleOnNavigationButtonsClicked(
                {
                    StatTracker.track(fuelType.eventTag(), "DATE_CHANGE_back")
                    brainStemUsageViewModel.onBackTapped()
                },
                {
                    StatTracker.track(fuelType.eventTag(), "DATE_CHANGE_forward")
                    brainStemUsageViewModel.onForwardTapped()
                },
                {
                    StatTracker.track(fuelType.eventTag(), "filter_button_weather")
                    onWeatherClicked()
                },
                {
                    StatTracker.track(fuelType.eventTag(), "filter_button")
                    brainStemUsageViewModel.onFilterTapped()
                    // Opening filters from a collapsed sheet raises it to half-expanded; other
                    // sheet states are kept.
                    if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    }
                }
            )
        )
    }

    private fun setupTabLayout() {
        // Callbacks for the day, week, month and bill tabs in that order; the day tab leaves the
        // chart text size as it is, while the others set week-over-week.
        tabLayout.setOnPeriodSelectedListener(
            SimpleOnPeriodSelectedListener(
                {
                    brainStemUsageViewModel.onDayTapped()
                    showToolTip()
                },
                {
                    barChartCompoundView.updateTextSize(BarChart.PeriodSelection.WEEK_OVER_WEEK)
                    brainStemUsageViewModel.onWeekTapped()
                    showToolTip()
                },
                {
                    barChartCompoundView.updateTextSize(BarChart.PeriodSelection.WEEK_OVER_WEEK)
                    brainStemUsageViewModel.onMonthTapped()
                    showToolTip()
                },
                {
                    // The bill tab goes through BillTabSelected, which also checks the weather
                    // flag.
                    BillTabSelected(this)()
                }
            )
        )
    }

    // The message depends on the fuel type, and the seen flag is stored for that fuel right after
    // showing.
    private fun showCostDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = layoutInflater.inflate(R.layout.dialog_show_cost, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.textShowCostDescription).setText(fuelType.unitToCostDialogMessage(requireContext()))
        val btnCta = dialogView.findViewById<TextView>(R.id.textShowCostCTA)
        btnCta.setOnClickListener { dialog.dismiss() }
        dialog.show()
        fuelType.storeCostMessageSeen(requireContext())
    }

    // Each call shows at most one tooltip: the toggle one first, the bottom-sheet one on a later
    // call, then nothing; an open period tooltip is closed first and counted as seen.
    fun showToolTip(){
        if (barGraphToolTipBalloon.isShowing) dismissToolTips()

        when {
            !getToolTipShown("tool_tip_toggle_shown") -> showToggleToolTip() // 1st
            !getToolTipShown("tool_tip_bottomsheet_shown") -> showBottomSheetToggleToolTip() // 2nd
        }
    }

    // Closing an open period tooltip marks it seen; the other balloon closes without storing
    // anything.
    private fun dismissToolTips() {
        if (toolTipBalloon.isShowing) toolTipBalloon.dismiss()
        if (barGraphToolTipBalloon.isShowing) {
            barGraphToolTipBalloon.dismiss()
            storeToolTipShown("tool_tip_period_shown")
        }
    }

    // A balloon already showing is left alone, so the field is not replaced while on screen; the
    // tooltip counts as seen once shown.
    private fun showBottomSheetToggleToolTip() {
        if (!toolTipBalloon.isShowing) {
            toolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_BOTTOMSHEET).create(requireContext(), this)
            toolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip)
                .apply { text = ToolTip.TOOL_TIP_BOTTOMSHEET.message }
            periodController.showAlignTop(toolTipBalloon)
            storeToolTipShown("tool_tip_bottomsheet_shown")
        }
    }

    private fun showDialToolTip(){
        // Shows once, below the dial, and only when no other balloon in toolTipBalloon is on
        // screen.
        if (!toolTipBalloon.isShowing && !getToolTipShown("tool_tip_dial_shown")) {
            toolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_DIAL).create(requireContext(), this)
            toolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip)
                .apply { text = ToolTip.TOOL_TIP_DIAL.message }
            dial.showAlignBottom(toolTipBalloon)
            storeToolTipShown("tool_tip_dial_shown")
        }
    }

    private fun showToggleToolTip() {
        if (!toolTipBalloon.isShowing) {
            toolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_TOGGLE).create(requireContext(), this)
            toolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip)
                .apply { text = ToolTip.TOOL_TIP_TOGGLE.message }
            unitToggle.showAlignBottom(toolTipBalloon)
            storeToolTipShown("tool_tip_toggle_shown")
        }
    }

    // There is no showing check here; its caller in onResume reaches it only when the balloon is
    // closed.
    private fun showWeatherToolTip() {
        if (!getToolTipShown("tool_tip_weather_shown")) {
            toolTipBalloon = CustomToolTip(ToolTip.TOOL_TIP_WEATHER).create(requireContext(), this)
            toolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip)
                .apply { text = ToolTip.TOOL_TIP_WEATHER.message }
            periodController.getFilterIcon().showAlignTop(toolTipBalloon)
            storeToolTipShown("tool_tip_weather_shown")
        }
    }

    // Shows once, over the bottom sheet, only while no period tooltip is open; the balloon is
    // rebuilt for the interval.
    fun showPeriodToolTip(interval: Interval) {
        if (!barGraphToolTipBalloon.isShowing && !getToolTipShown("tool_tip_period_shown")) {
            // Chosen by interval and whether the tabs include a bill tab, e.g. week without bill
            // gives the week no-bill tip; bill has a single variant and any other interval falls
            // back to the day tip.
            val tooltip = when {
                interval == IntervalConstants.day ->
                    if (tabLayout.isShowingBill) ToolTip.TOOL_TIP_PERIOD_DAY else ToolTip.TOOL_TIP_PERIOD_DAY_NO_BILL
                interval == IntervalConstants.week ->
                    if (tabLayout.isShowingBill) ToolTip.TOOL_TIP_PERIOD_WEEK else ToolTip.TOOL_TIP_PERIOD_WEEK_NO_BILL
                interval == IntervalConstants.month ->
                    if (tabLayout.isShowingBill) ToolTip.TOOL_TIP_PERIOD_MONTH else ToolTip.TOOL_TIP_PERIOD_MONTH_NO_BILL
                interval == IntervalConstants.bill ->
                    ToolTip.TOOL_TIP_PERIOD_BILL
                else -> ToolTip.TOOL_TIP_PERIOD_DAY
            }
            barGraphToolTipBalloon = CustomToolTip(tooltip).create(requireContext(), this)
            barGraphToolTipBalloon.getContentView().findViewById<TextView>(R.id.textToolTip)
                .apply { text = tooltip.message }
            // Unlike the other tooltips this one is stored as seen when dismissed, not when shown.
            barGraphToolTipBalloon.setOnBalloonDismissListener { storeToolTipShown("tool_tip_period_shown") }
            bottomSheet.showAlignTop(barGraphToolTipBalloon)
        }
    }

    // Each key is stored as true in non-volatile preferences, and nothing in this class sets it
    // back.
    private fun storeToolTipShown(key: String) {
        DordavioApp.nonVolatileSharedPref.storeTooltipShown(requireContext(), key, true)
    }

    private fun getToolTipShown(key: String): Boolean {
        return DordavioApp.nonVolatileSharedPref.getToolTipShown(requireContext(), key)
    }

    // Tabs are gone for isMidamWithNoEb accounts, which also drops their height from the peek and
    // half-expanded sizes.
    private fun setTabLayoutVisibility() {
        tabLayout.visibility = (if (isMidamWithNoEb()) View.GONE else View.VISIBLE)
    }

    // Gas shows the dial only with AMR.
    fun shouldShowDial(): Boolean {
        return if (fuelType == FuelType.GAS) {
            isGasAmr()
        } else {
            if (!isMidamSNID()) {   // for non SNID midam, always show the dial
                true
            } else {
                hasEnergyBridge()   // for SNID midam, only show the dial for eb customers
            }
        }
    }

    private fun setDialVisibility() {
        rootView.findViewById<DialView>(R.id.dial).visibility =
            when (shouldShowDial()) {
                true -> View.GONE
                else -> View.INVISIBLE
            }
    }

    fun updateSharedPreferences() {
        // Both checks time out after 2 s; each result is stored inside map, on the io thread,
        // before reaching the main thread.
        brainStemUsageViewModel.hasAnyHistoricalData().timeout(2000, TimeUnit.MILLISECONDS).map {
            NonVolatileSharedPreferences().storeHasAnyHistoricalData(requireContext(), it)
            it
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                // Reads as electricity, or gas without AMR; an AMR gas screen leaves the gathering
                // overlay alone here. Errors, timeouts included, are only logged.
                if (fuelType == FuelType.ELECTRICITY || fuelType == FuelType.GAS && !isGasAmr()) {
                    updateGatheringViewVisibility()
                }
            },
            {
                Log.e(TAG, it.message ?: it.toString())
            }
        ).addTo(disposables)

        // Negative daily data is stored and logged; nothing on screen changes.
        brainStemUsageViewModel.hasAnyNegativeData().timeout(2000, TimeUnit.MILLISECONDS).map {
            NonVolatileSharedPreferences().storeHasAnyNegativeDailyData(requireContext(), it)
            it
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                Log.i(TAG, "Negative Data: $it")
            },
            {
                Log.e(TAG, it.message ?: it.toString())
            }
        ).addTo(disposables)
    }

    // This throws when DordavioApp.site is null, so a site must exist before any AMR check.
    private fun isGasAmr() = DordavioApp.site!!.hasAmr()

    /** A live gas read moves the gas screen's dial (the electricity dial shows the demand). */
    private fun onGasAmrLive(usage: Usage) { if (fuelType == FuelType.GAS) dial.receiveHeartBeat(usage) }

    /** A hidden dial gives the chart the whole screen; shown again on a day, it is laid out again. */
    private fun hideDialChanged(hideDial: Boolean) {
        // Null before requests load, in which case showing the dial again changes nothing.
        val interval = withState(brainStemUsageViewModel) { it.currentRequests()?.periodRequest?.interval }
        if (hideDial) {
            switchUiFromDaysToMonths()
        } else if (interval == IntervalConstants.day && shouldShowDial()) {
            switchUiFromMonthsToDays()
        }
    }

    /** The real-time graph takes the bar chart's place, with its close icon, and the sheet steps down. */
    private fun enableRTGChanged(enableRTG: Boolean) {
        if (enableRTG) {
            StatTracker.track(fuelType.eventTag(), "dial_magnified")
            // The bar chart goes invisible and keeps its place in the layout, while leaving
            // real-time mode removes the graph from the layout.
            barChartCompoundView.invisible()
            realTimeChart.visible()
            iconCloseRTG.visible()
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            realTimeChart.gone()
            iconCloseRTG.gone()
            barChartCompoundView.visible()
        }
        // Recomputed after the swap so whichever chart is now shown clears the sheet.
        updateConstraintRootMargins()
    }

    private fun filtersTapped(filters: Pair<Boolean, Interval>) {
        // The first flag of the pair picks the enable or disable animation.
        if (filters.first) periodController.animateFilterEnabled() else periodController.animateFilterDisabled()
    }

    /** The part of the screen the bottom sheet covers, up to its half-expanded height. */
    private fun sheetCover() = (constraintLayoutRoot.height - bottomSheet.top)
        .coerceIn(0, (constraintLayoutRoot.height * AppState.halfExpandedRatio).toInt())

    /** The shown chart's bottom stays above the bottom sheet. */
    private fun ConstraintLayout.LayoutParams.barChartMarginUpdater(): (UsageScreenState) -> Unit = { state ->
        bottomMargin = if (state.enableRTG() == true) 0 else sheetCover()
    }

    // The real-time graph gets the sheet cover only in real-time mode, the bar chart the reverse,
    // with a null flag counted as off; e.g. root 2000, sheet top 1300 and ratio 0.5 give a cover
    // of 700 under a cap of 1000, and a sheet below the root gives 0.
    private fun ConstraintLayout.LayoutParams.realTimeMarginUpdater(): (UsageScreenState) -> Unit = { state ->
        bottomMargin = if (state.enableRTG() == true) sheetCover() else 0
    }

    override fun onHideUpsSellClick() {}

    // Exposes the weather tooltip tag to Java callers through a static getter.
    companion object {
        const val SHOW_WEATHER_TOOL_TIP : String = "Show_weather_tool_tip"

        @JvmStatic fun getShowWeatherDialEventTag() =
            SHOW_WEATHER_TOOL_TIP
    }


}
