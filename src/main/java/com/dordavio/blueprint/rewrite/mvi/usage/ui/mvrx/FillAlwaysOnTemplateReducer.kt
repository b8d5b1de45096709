/*
 * Reducer that writes the given always-on dial list, paired with its thing, into
 * activeThingDialData as Success. Unlike AlwaysOnDialDataReducer, it stores the list as passed,
 * without copying it.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

internal class FillAlwaysOnTemplateReducer(
        private val alwaysOnDialList: List<DomainUsage>,
        private val thing: DomainThing
) : (UsageScreenState) -> UsageScreenState {
    override fun invoke(state: UsageScreenState): UsageScreenState {
        return state.copy(
                activeThingDialData = Success(alwaysOnDialList to thing)
        )
    }
}
