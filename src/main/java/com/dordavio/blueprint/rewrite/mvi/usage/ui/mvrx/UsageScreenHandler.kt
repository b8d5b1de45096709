package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

/**
 * Delegates new usage screen data to [UsageScreenUpdate] update.
 */
internal class UsageScreenHandler(private val model: BrainStemUsageViewModel) : (UsageScreen) -> Unit {

    /**
     * The parameter is the new screen; this.model is the view model that receives the update.
     */
    override fun invoke(screen: UsageScreen) = model.withState(UsageScreenUpdate(model, screen))

}
