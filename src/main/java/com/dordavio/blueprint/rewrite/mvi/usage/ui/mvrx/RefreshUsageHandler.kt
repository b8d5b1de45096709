/*
 * Passes the refresh flag to getUsage with the state's current requests, which must already hold a
 * value or !! throws.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

// Reloads usage for the current requests
internal class RefreshUsageHandler constructor(
    private val model: BrainStemUsageViewModel
) : (Boolean) -> Unit {
    override fun invoke(refresh: Boolean) {
        model.withState { state ->
            model.getUsage(state.currentRequests()!!, refresh)
        }
    }
}
