/*
 * Registers the usage feature's data layer with Koin: an HTTP client, a SQLDelight database stored
 * in usage.db, and the data sources, repositories and use cases built on them. Each get() is
 * resolved by type only when a definition is first needed. So the order of lines does not matter,
 * but every requested type must be registered in some loaded module. Definitions made with single
 * are shared for the container's life, one instance each; factory definitions, the use cases and
 * utils, are rebuilt on every injection.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.di

import com.dordavio.blueprint.Database
import com.dordavio.blueprint.rewrite.core.data.db.BillingCycleDao
import com.dordavio.blueprint.rewrite.core.data.network.OkHttpClientFactory
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil
import com.dordavio.blueprint.rewrite.mvi.billing.data.BillingCycleLocalDataSource
import com.dordavio.blueprint.rewrite.mvi.billing.data.BillingCycleNetworkDataSource
import com.dordavio.blueprint.rewrite.mvi.billing.data.BillingCycleRepository
import com.dordavio.blueprint.rewrite.mvi.billing.domain.FillBillingCyclesUseCase
import com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.billing.domain.GetBillingCyclesFromNetworkUseCase
import com.dordavio.blueprint.rewrite.mvi.billing.domain.StoreBillingCyclesToLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.GetBudgetUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.GetUsageTargetFromLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.UpdateAllUsageTargetsUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.UpdateBudgetUseCase
import com.dordavio.blueprint.rewrite.mvi.budget.data.UsageTargetRepository
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageLocalDataSource
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageNetworkDataSource
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository
import com.dordavio.blueprint.rewrite.mvi.usage.domain.GetUsageTargetsFromNetworkUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.StoreUsageTargetsToLocalDbUseCase
import com.dordavio.blueprint.rewrite.mvi.usage.domain.UpdateUsageTargetUseCase

import com.squareup.sqldelight.android.AndroidSqliteDriver

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The API client, the usage database, and the repositories and use cases on them. */
val usageDataModule = module {
    single(definition = OkHttpClientFactory)
    // androidContext() needs Koin started with an Android context; SQLDelight's driver creates the
    // schema from Database.Schema when usage.db is new.
    single { Database(AndroidSqliteDriver(Database.Schema, androidContext(), "usage.db")) }

    single { UsageNetworkDataSource(get()) }
    single { UsageLocalDataSource(get()) }
    single { UsageRepository(get(), get()) }

    single { BillingCycleDao(get()) }
    single { BillingCycleLocalDataSource(get()) }
    single { BillingCycleNetworkDataSource(get()) }
    single { BillingCycleRepository(get(), get()) }
    factory { GetBillingCyclesFromNetworkUseCase(get()) }
    factory { GetBillingCyclesFromLocalDbUseCase(get()) }
    factory { StoreBillingCyclesToLocalDbUseCase(get()) }
    factory { FillBillingCyclesUseCase(get(), get()) }

    single { UsageTargetRepository(get(), get()) }
    factory { StoreUsageTargetsToLocalDbUseCase(get()) }
    factory { GetUsageTargetsFromNetworkUseCase(get(), get()) }
    factory { GetUsageTargetFromLocalDbUseCase(get()) }
    factory { UpdateUsageTargetUseCase(get(), get()) }
    factory { UpdateBudgetUseCase(get()) }
    factory { GetBudgetUseCase(get(), get(), get()) }
    factory { UpdateAllUsageTargetsUseCase(get(), get()) }

    factory { FillUsageDataUtil(get(), get()) }
    // CustomerDataUtil comes from outside the usage package but is registered here, so it can only
    // be injected while this module is loaded.
    factory { CustomerDataUtil(get(), get()) }
}
