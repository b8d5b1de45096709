/*
 * Builds BrainStemUsageViewModel directly and checks that one getUsage call turns stored daily
 * usage into a full usage screen: bars, the things to filter by, weather, the whole home breakdown
 * and the usage target. Setup signs in, fills customer data and targets, and fetches the week, so
 * its days are in the local store before the view model reads them. The view model's state updates
 * run on the main looper, so the test idles the Robolectric main looper while it polls.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.signInApp
import com.dordavio.blueprint.waitFor
import android.os.Looper
import apiserver.ApiServer
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.BrainStemUsageRequest
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.defaultMeterGrouping
import com.dordavio.blueprint.rewrite.mvi.usage.domain.getUsageUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.BrainStemUsageViewModel
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.CurrentRequests
import com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx.UsageScreenState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsageViewModelTest {
    private val server = ApiServer(File("stubs/apiserver/api-data.json")).start()

    @After
    fun stop() = server.close()

    /**
     * Uses the day interval and fuel type 1; the end date comes before the start date in the
     * constructor.
     */
    private fun request(start: String, end: String) = BrainStemUsageRequest(
        server.customerId, server.siteId, end, IntervalConstants.day, defaultMeterGrouping(), 5, start, fuelTypeId = 1, includeCalculated = true
    )

    @Test
    fun usageOfTheStoredDaysBecomesBarsWithTargetThingsAndWeather() {
        server.signInApp()
        get(CustomerDataUtil::class.java).fillAllCustomerData().blockingGet()
        get(FillUsageDataUtil::class.java).fillUsageTarget().blockingGet()
        val week = request("2025-09-01T00:00:00", "2025-09-07T23:59:59")
        // Fetching the week stores its seven days.
        getUsageUseCase(get(UsageRepository::class.java), week).blockingGet()

        val viewModel = BrainStemUsageViewModel(
            UsageScreenState(), FuelType.ELECTRICITY, get(UsageRepository::class.java), get(com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase::class.java),
            get(com.dordavio.blueprint.rewrite.mvi.weather.GetWeatherUseCase::class.java), get(com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromLocalDbUseCase::class.java)
        )
        // The period is 3 September, and the bar graph covers the whole week around it.
        viewModel.getUsage(CurrentRequests(request("2025-09-03T00:00:00", "2025-09-03T23:59:59"), week), false)
        var screen = withState(viewModel) { it.usageScreen }
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
        // that posted updates land.
        for (i in 0 until 200) {
            if (screen is Success) break
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
            screen = withState(viewModel) { it.usageScreen }
        }
        val usage = screen()!!
        // There is one bar per day of the week, and one weather entry per day too.
        assertEquals(7, usage.bars.size)
        // Only the AC thing is listed among all things.
        assertEquals(listOf("5c1e0f2a-ac"), usage.things.allThings.map { it.uuid })
        assertEquals(7, usage.weatherList.size)
        // The whole home breakdown follows the period, not the bar graph's start.
        assertEquals("2025-09-03T00:00:00", usage.breakdownData.getValue(usage.things.wholeHome).startTime)
        assertTrue(usage.usageTarget.isSet)

        // Before the earliest record times have loaded, back steps a day back.
        viewModel.updateState { copy(currentRequests = Success(CurrentRequests(request("2025-09-03T00:00:00", "2025-09-03T23:59:59"), week))) }
        viewModel.onBackTapped()
        waitFor { withState(viewModel) { it.currentRequests()!!.periodRequest.startDate } == "2025-09-02T00:00:00" }
    }
}
