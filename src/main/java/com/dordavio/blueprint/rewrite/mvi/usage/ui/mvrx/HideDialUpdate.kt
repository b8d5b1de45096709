package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

/**
 * Updates the state to hide/show the dial based on the value of [hideDial]
 */
internal class HideDialUpdate(private val hideDial: Boolean) : (UsageScreenState) -> UsageScreenState {

    /**
     * Overwrites hideDial with Success of the given flag, whatever it held before.
     */
    override fun invoke(state: UsageScreenState) = state.copy(hideDial = Success(hideDial))

}
