package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing

class OnFilterSelectedReducer(private val domainThing: DomainThing) : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        // Only activeFilter changes, set to the selected DomainThing as Success.
        return state.copy(activeFilter = Success(domainThing))
    }
}
