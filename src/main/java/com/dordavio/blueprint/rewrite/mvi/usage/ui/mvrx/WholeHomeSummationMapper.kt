/*
 * Builds MinuteSummationData for the whole-home dial from a result array whose first element is
 * the minute usage list. It reads the model's state for the whole-home cost containers and the
 * time-of-use flag. It adds 24-hour averages only when that flag is set.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.widgets.mapToAveraged24HourData
import com.dordavio.blueprint.rewrite.widgets.mapToRealTimeData
import com.dordavio.blueprint.rewrite.widgets.HourlyAverageBar

import io.reactivex.functions.Function

internal class WholeHomeSummationMapper(private val outer: WholeHomeDialDataLoader) : Function<Array<Any?>, MinuteSummationData> {
    override fun apply(results: Array<Any?>): MinuteSummationData {

        var costContainerList: List<DomainUsage.CostContainer> = listOf()
        var averaged24hrData: List<HourlyAverageBar> = listOf()

        outer.model.withState { state ->

            if (state.usageScreen is Success)
                with(state.usageScreen.invoke()) {

                    // getValue throws if breakdownData has no entry for the whole-home key.
                    costContainerList = breakdownData.getValue(things.wholeHome).costContainers

                }

            // Hourly averages are only built for time-of-use customers
            if (state.touEnabled.invoke()!!)
                // Throws if touEnabled holds no value; without a Success usage screen, the cost
                // list passed here is empty.
                averaged24hrData = mapToAveraged24HourData(minuteItems = results.first() as List<DomainUsage>, costContainers = costContainerList)

        }

        return MinuteSummationData(dialData = results.first() as List<DomainUsage>, averaged24hrData = averaged24hrData, realTimeGraphData = mapToRealTimeData(results.first() as List<DomainUsage>))
    }
}
