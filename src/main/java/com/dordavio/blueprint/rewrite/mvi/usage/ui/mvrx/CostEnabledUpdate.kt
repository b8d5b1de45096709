package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences

/**
 * Updates the state after verifying whether or not cost info is enabled.
 */
internal object CostEnabledUpdate : (UsageScreenState) -> UsageScreenState {

    /**
     * Reads the stored flag on every call, so the state matches the preference at the time of the
     * update.
     */
    override fun invoke(state: UsageScreenState) = state.copy(
        showCost = Success(NonVolatileSharedPreferences().getCostEnabled(AppState.getContext()))
    )

}
