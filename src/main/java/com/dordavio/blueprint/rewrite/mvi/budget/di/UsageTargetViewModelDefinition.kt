/*
 * Builds a UsageTargetViewModel for Koin. The object is itself a function of Scope and
 * DefinitionParameters, so it can be handed over as the factory that creates the view model.
 */
package com.dordavio.blueprint.rewrite.mvi.budget.di

import com.dordavio.blueprint.rewrite.mvi.budget.ui.UsageTargetViewModel
import com.dordavio.blueprint.rewrite.mvi.budget.ui.UsageTargetViewState
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Defines a view model for UsageTarget and provide dependencies to the view model.
 */
internal object UsageTargetViewModelDefinition : (Scope, DefinitionParameters) -> UsageTargetViewModel {
    /**
     * The params argument is never read. Each call builds a fresh default UsageTargetViewState and
     * resolves the repository and use case from the given scope.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): UsageTargetViewModel {
        return UsageTargetViewModel(
            UsageTargetViewState(),
            scope.get<UsageRepository>(),
            scope.get<GetUsageTargetUseCase>())
    }
}
