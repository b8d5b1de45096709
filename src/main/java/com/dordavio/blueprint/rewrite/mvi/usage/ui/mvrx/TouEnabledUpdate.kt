package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.appstate.AppState
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences

/**
 * Updates the state with whether or not TOU is enabled.
 */
internal object TouEnabledUpdate : (UsageScreenState) -> UsageScreenState {

    /**
     * Reads the stored TOU flag each time it runs and always wraps it in Success.
     */
    override fun invoke(state: UsageScreenState) = state.copy(
        touEnabled = Success(NonVolatileSharedPreferences().getTouEnabled(AppState.getContext()))
    )

}
