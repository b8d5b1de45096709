/*
 * Tests the screen that sets a monthly usage target against a local ApiServer. It types a value
 * and checks the cap, then stores the target on the server and locally and has the usage view
 * model read it back. It also checks that an empty entry is refused and that a dialog clears the
 * target. Other cases cover the recommendation spinner built from last month's and this month last
 * year's cost, and the gas fuel type priced at the gas rate. Each test signs the app in, fills
 * customer data and creates the home scope before open starts the activity.
 */
package com.dordavio.blueprint.rewrite.mvi.budget

import com.dordavio.blueprint.signInApp
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import apiserver.ApiServer
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.HOME_SCOPE_ID
import com.dordavio.blueprint.HomeActivity
import com.dordavio.blueprint.R
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.budget.ui.SetUsageTargetActivity
import com.dordavio.blueprint.rewrite.mvi.budget.ui.UsageTargetRecommendationAdapter
import com.dordavio.blueprint.rewrite.mvi.budget.ui.lastMonthRequest
import com.dordavio.blueprint.rewrite.mvi.budget.ui.thisMonthLastYearRequest
import com.dordavio.blueprint.rewrite.mvi.core.toDataSingle
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.GranularityTypeConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.retrieveUsage
import com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.BrainStemUsageViewModel
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.defaultMonthPeriodRequest
import com.dordavio.blueprint.rewrite.mvi.weather.GetWeatherUseCase
import com.dordavio.blueprint.rewrite.usage.ccfToDollars
import com.dordavio.blueprint.rewrite.usage.kWhToDollars
import com.dordavio.blueprint.rewrite.widgets.CustomBudgetSlider
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.get
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class SetUsageTargetTest {
    /**
     * A fresh server per test, closed in stop.
     */
    private val server = ApiServer(File("stubs/apiserver/api-data.json")).start()

    @Before
    fun signedIn() {
        server.signInApp()
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        // The usage screen's home activity holds the scope the update view model comes from.
        KoinContextHandler.get().getOrCreateScope(HOME_SCOPE_ID, named<HomeActivity>())
    }

    @After
    fun stop() = server.close()

    /**
     * This local waitFor shadows the shared one, with a 20 s limit; it advances the looper clock
     * 50 ms per pass with idleFor so delayed tasks come due.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The screen for [fuel], once the target (the stand-in's, if [targets]) has loaded and the slider has moved to it. */
    private fun open(targets: Boolean = true, fuel: FuelType = FuelType.ELECTRICITY): SetUsageTargetActivity {
        // When skipped, no target is fetched before the screen opens, which the recommendations
        // test relies on.
        if (targets) get(FillUsageDataUtil::class.java).fillUsageTarget().blockingGet()
        val intent = Intent(AppState.context, SetUsageTargetActivity::class.java).putExtra("Fuel_Type", fuel)
        val activity = Robolectric.buildActivity(SetUsageTargetActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<Spinner>(R.id.spinnerRecommendations).adapter != null }
        // One more second of looper time lets the slider reach the loaded target before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    /**
     * The target of energy alias 1 as stored locally; serverTarget fetches the server's list and
     * picks the same alias.
     */
    private fun storedTarget() = get(UsageTargetRepository::class.java).getUsageTarget(1)!!

    private fun serverTarget() =
        get(UsageTargetRepository::class.java).getBudgetFromNetwork().toDataSingle().blockingGet().first { it.energyAliasId == 1 }

    @Test
    fun typedTargetIsCappedSetStoredAndReadByTheUsageScreen() {
        val activity = open()
        val field = activity.findViewById<EditText>(R.id.textBudgetValue)
        // 120 is the target loaded from the server's data; typing 5000 is capped to 3000 in the
        // field itself.
        assertEquals("120", field.text.toString())
        field.setText("5000")
        assertEquals("3000", field.text.toString())
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("USD3000", text(R.id.textMonthlySpendingValue))
        // Daily spending is the monthly 3000 divided by this month's day count, rounded: 3000 / 30
        // gives 100, and 3000 / 31 = 96.77 gives 97.
        assertEquals("USD${(3000f / DateTime.now().dayOfMonth().maximumValue).roundToInt()}", text(R.id.textDailySpendingValue))
        // Monthly energy is the dollar target divided by kWhToDollars(), rounded.
        assertEquals("${(3000 / kWhToDollars()).roundToInt()} kWh", text(R.id.textMonthlyEnergyValue))

        activity.findViewById<Button>(R.id.buttonSetBudget).performClick()
        waitFor { activity.isFinishing }
        // After the screen finishes, both the server and the local store hold 3000.
        assertEquals(3000.0, serverTarget().targetValue, 0.0)
        assertEquals(3000.0, storedTarget().targetValue, 0.0)

        // The usage screen's view model, loading this month, gets the new target.
        val usageScreen = BrainStemUsageViewModel(
            UsageScreenState(), FuelType.ELECTRICITY, get(UsageRepository::class.java), get(GetUsageTargetUseCase::class.java),
            get(GetWeatherUseCase::class.java), get(GetBillingCyclesFromLocalDbUseCase::class.java)
        )
        // The month period request with fuel type 1, passed as both the current and the period
        // request.
        val month = defaultMonthPeriodRequest.copy(fuelTypeId = 1)
        usageScreen.getUsage(CurrentRequests(month, month), false)
        waitFor { withState(usageScreen) { it.usageScreen } is Success }
        // usageScreen() gives the Success value, present once the wait above has passed.
        val target = withState(usageScreen) { it.usageScreen() }!!.usageTarget
        assertTrue(target.isSet)
        assertEquals(3000.0, target.budget, 0.0)
    }

    @Test
    fun emptyEntryIsRefusedAndClearUnsetsTheTarget() {
        val activity = open()
        // An empty entry shows a toast and leaves the screen open.
        activity.findViewById<EditText>(R.id.textBudgetValue).setText("")
        activity.findViewById<Button>(R.id.buttonSetBudget).performClick()
        assertEquals("Please select a budget greater than 0", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val clear = activity.findViewById<TextView>(R.id.textClearBudget)
        // Clear is offered because a target was loaded from the server's data.
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming with the dialog's positive button unsets the target on the server and
        // locally, then finishes the screen.
        dialog.findViewById<TextView>(R.id.textPositive).performClick()
        waitFor { activity.isFinishing }
        assertFalse(dialog.isShowing)
        assertFalse(serverTarget().isSet)
        assertFalse(storedTarget().isSet)
    }

    @Test
    fun recommendationsComeFromLastMonthAndThisMonthLastYear() {
        // The single cost of the 5c1e0f2a-elec thing for the given request, with fuel type 1 and
        // this server's customer and site.
        fun monthCost(request: BrainStemUsageRequest) = getUsageUseCase(
            get(UsageRepository::class.java), request.copy(customerId = server.customerId, customerSiteId = server.siteId, fuelTypeId = 1)
        ).blockingGet().entries.first { it.key.uuid == "5c1e0f2a-elec" }.value.single().cost!!
        val lastMonth = monthCost(lastMonthRequest)
        val lastYear = monthCost(thisMonthLastYearRequest)

        val activity = open(targets = false)
        val spinner = activity.findViewById<Spinner>(R.id.spinnerRecommendations)
        val adapter = spinner.adapter as UsageTargetRecommendationAdapter
        // The labels run Custom, this month last year, last month, then recommended at 95% of last
        // month. Labels truncate with toInt, so 123.9 shows USD123.
        assertEquals(
            listOf("Custom", "This month last year: USD${lastYear.toInt()}", "Last month: USD${lastMonth.toInt()}",
                "Recommended: USD${(lastMonth * 0.95).toInt()}"),
            (0 until adapter.count).map { adapter.getSelectedRecommendation(it) }
        )
        // Target values keep their fractions, and Custom's is 0.
        assertEquals(listOf(0.0, lastYear, lastMonth, lastMonth * 0.95f), (0 until adapter.count).map { adapter.getTargetVal(it) })

        // With no target, the slider's scale is set by the last entry built, the recommended one.
        val field = activity.findViewById<EditText>(R.id.textBudgetValue)
        assertEquals("5", field.text.toString())
        val slider = activity.findViewById<CustomBudgetSlider>(R.id.budgetSlider)
        // Position 1f is the top of the scale, 1.5 times the recommended value: a recommendation
        // of 100 reads 150 at the top.
        slider.updateSliderPosition(1f)
        assertEquals((lastMonth * 0.95f * 1.5).roundToInt().toString(), field.text.toString())
        // The recommended indicator marks the recommended entry on that scale.
        slider.updateSliderPosition(CustomBudgetSlider::class.java.getDeclaredField("recommendedIndicator").apply { isAccessible = true }.get(slider) as Float)
        // The recommended indicator is read by reflection from a private field; at its position
        // the field shows the recommended value rounded.
        assertEquals((lastMonth * 0.95f).roundToInt().toString(), field.text.toString())

        spinner.setSelection(2)
        // The selection takes effect once the looper runs: the label shows last month's truncated
        // dollars and the field its rounded value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Last month: USD${lastMonth.toInt()}", activity.findViewById<TextView>(R.id.textSelectedRecommendation).text)
        assertEquals(lastMonth.roundToInt().toString(), field.text.toString())
    }

    @Test
    fun gasTargetAndRecommendationsAreTheGasMetersAtTheGasRate() {
        // Last month of both meters is stored, the gas meter's in units only.
        val repository = get(UsageRepository::class.java)
        // Last month's usage for all fuel types is fetched from the server. Fuel type 2 rows are
        // then stored without cost, so any gas dollar figure must come from units times
        // ccfToDollars().
        val month = retrieveUsage(repository, lastMonthRequest.copy(customerId = server.customerId, customerSiteId = server.siteId), false).blockingGet()
        repository.storeUsage(month.mapValues { (thing, usages) -> if (thing.fuelTypeId == 2) usages.map { it.copy(cost = null) } else usages }, GranularityTypeConstants.MONTH)
        val gasUnits = month.entries.first { it.key.uuid == "5c1e0f2a-gas" }.value.single().totalUnit!!

        val adapter = open(fuel = FuelType.GAS).findViewById<Spinner>(R.id.spinnerRecommendations).adapter as UsageTargetRecommendationAdapter
        // The budget use case for fuel type 2 returns the target of energy alias 2.
        assertEquals(2, get(GetBudgetUseCase::class.java).execute(2).toDataSingle().blockingGet().energyAliasId)
        // Entry 1's target value is the stored gas units times ccfToDollars(), within 1e-9.
        assertEquals(gasUnits * ccfToDollars(), adapter.getTargetVal(1)!!, 1e-9)
    }
}
