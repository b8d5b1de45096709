/*
 * Reducer that puts a given always-on usage list, paired with its thing, into activeThingDialData
 * as Success.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

internal class AlwaysOnDialDataReducer(private val combinedAlwaysOnDataList: List<DomainUsage>, private val thing: DomainThing) : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        // toList() stores a new list, so later changes to the source list do not reach the state.
        return state.copy(
                activeThingDialData = Success(combinedAlwaysOnDataList.toList() to thing)
        )
    }
}
