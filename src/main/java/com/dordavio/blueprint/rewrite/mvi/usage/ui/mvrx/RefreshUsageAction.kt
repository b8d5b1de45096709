/*
 * Asks the consumer's model for usage with the current requests and cost flag, both required.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

class RefreshUsageAction(private val consumer: UpdateCurrentUsageConsumer) : (UsageScreenState) -> Unit {
    override fun invoke(state: UsageScreenState) {
        consumer.model.getUsage(state.currentRequests.invoke()!!, state.showCost.invoke()!!)
    }
}
