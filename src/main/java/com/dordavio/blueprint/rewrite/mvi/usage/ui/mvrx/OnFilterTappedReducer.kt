/*
 * Flips whether filters are open and pairs the new flag with the current period interval; both !!
 * throw unless those values have loaded.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

object OnFilterTappedReducer : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState {
        val oppositeFiltersOpen = !state.enableFilters()!!.first
        val store = oppositeFiltersOpen to state.currentRequests()!!.periodRequest.interval
        return state.copy(enableFilters = Success(store))
    }
}
