/*
 * Runs on each new CurrentRequests value. When the period request covers a single day, it reads
 * the model's state and reloads dial data for the active filter. It skips this when there is no
 * active filter or when that filter is always-on.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.isAlwaysOn

internal class CurrentRequestsObserver constructor(
    private val model: BrainStemUsageViewModel
) : (CurrentRequests) -> Unit {
    override fun invoke(requests: CurrentRequests) {
        // retrieve an update of the dial if the date range interval is a day
        if (requests.periodRequest.interval == IntervalConstants.day) {
            model.withState { state ->
                val activeFilter = state.activeFilter()
                if (activeFilter != null && !activeFilter.isAlwaysOn()) {
                    model.getActiveThingDialData(activeFilter)
                }
            }
        }
    }
}
