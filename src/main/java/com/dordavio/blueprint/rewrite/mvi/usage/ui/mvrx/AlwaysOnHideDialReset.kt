/*
 * Reducer for setState that copies the state with the dial shown and every other field kept.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

/**
 * Sets hideDial value to false;
 */
internal object AlwaysOnHideDialReset : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState) = state.copy(hideDial = Success(false))

}
