/*
 * Registers the usage-target view models with Koin. The factory builds a new instance on every
 * request. The update view model is tied to the HomeActivity scope, starts from an empty state and
 * gets its second argument from Koin.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.di

import com.dordavio.blueprint.HomeActivity
import com.dordavio.blueprint.rewrite.mvi.budget.ui.UpdateUsageTargetViewModel
import com.dordavio.blueprint.rewrite.mvi.budget.ui.UpdateUsageTargetViewState

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The usage-target screen's view models; the update one lives in the home activity's scope. */
val usageTargetModule = module {
    factory(definition = UsageTargetViewModelDefinition)
    scope<HomeActivity> {
        viewModel { UpdateUsageTargetViewModel(UpdateUsageTargetViewState(), get()) }
    }
}
