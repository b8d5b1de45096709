/*
 * Reducer that stores the given Async of billing cycles in billingCyclePeriods as is, so Loading,
 * Fail and Success all pass through.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Async
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle

internal object BillingCyclesReducer : (UsageScreenState, Async<List<BillingCycle>>) -> UsageScreenState {
    override fun invoke(state: UsageScreenState, billingCycles: Async<List<BillingCycle>>): UsageScreenState {
        return state.copy(
                billingCyclePeriods = billingCycles
        )
    }
}
