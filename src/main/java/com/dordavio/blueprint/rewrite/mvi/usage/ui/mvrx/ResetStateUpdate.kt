/*
 * Reducer that returns activeFilter and usageScreen to Uninitialized and shows the dial again,
 * keeping the requests and all other fields.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized

internal object ResetStateUpdate : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState): UsageScreenState = state.copy(
        activeFilter = Uninitialized,
        usageScreen = Uninitialized,
        hideDial = Success(false)
    )

}
