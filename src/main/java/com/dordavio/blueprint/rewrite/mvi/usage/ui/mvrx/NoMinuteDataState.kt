/*
 * Reducer for a thing without minute data: it stores the pair (false, minute interval) in
 * enableFilters and hides the dial.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.airbnb.mvrx.Success
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants

internal object NoMinuteDataState : (UsageScreenState) -> UsageScreenState {

    override fun invoke(state: UsageScreenState) = state.copy(enableFilters = Success(false to IntervalConstants.minute), hideDial = Success(true))

}
