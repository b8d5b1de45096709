/*
 * Callback for a selected thing that hands ThingDialUpdate to withState, so the update reads the
 * view model's current state.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing

internal class ThingSelectedHandler(private val model: BrainStemUsageViewModel) : (DomainThing) -> Unit {

    override fun invoke(thing: DomainThing) = model.withState(ThingDialUpdate(model, thing))

}
