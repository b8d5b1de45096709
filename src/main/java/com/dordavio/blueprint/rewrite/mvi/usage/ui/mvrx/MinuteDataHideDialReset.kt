/*
 * Reducer with the same effect as AlwaysOnHideDialReset, used on the minute-data branch of
 * ThingDialUpdate.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success

/**
 * Sets hideDial value to false;
 */
internal object MinuteDataHideDialReset : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState) = state.copy(hideDial = Success(false))

}
