/*
 * Holds the async setup result, which stays Uninitialized until getUsageTarget first runs.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.ui

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Uninitialized

data class UsageTargetViewState(
        val usageTargetSetup: Async<UsageTargetSetupModel> = Uninitialized
) : MvRxState
