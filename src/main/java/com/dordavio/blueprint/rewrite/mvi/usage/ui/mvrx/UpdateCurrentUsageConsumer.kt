/*
 * On each emission, fetches earliest usage record times, then runs RefreshUsageAction on the
 * model's current state.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import io.reactivex.functions.Consumer

class UpdateCurrentUsageConsumer(internal val model: BrainStemUsageViewModel) : Consumer<Unit> {
    override fun accept(t: Unit) {
        model.getEarliestUsageRecordTimes()
        model.withState(RefreshUsageAction(this))
    }
}
