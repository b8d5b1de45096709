/*
 * Wraps a BillingCycleDao in RxJava types. Reads pass through as the DAO's Single, writes are
 * reported as a Single of Outcome, and deletion is a Completable.
 */
package com.dordavio.blueprint.rewrite.mvi.billing.data

import com.dordavio.blueprint.rewrite.core.data.db.BillingCycleDao
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle
import com.dordavio.blueprint.rewrite.mvi.core.Outcome
import com.dordavio.blueprint.rewrite.mvi.core.toErrorOutcome
import com.dordavio.blueprint.rewrite.mvi.core.toOutcome
import com.dordavio.blueprint.rewrite.mvi.core.toSingle

import io.reactivex.Completable
import io.reactivex.Single

class BillingCycleLocalDataSource(private val billingCycleDao: BillingCycleDao) {

    fun getAll(): Single<List<BillingCycle>> {
        return billingCycleDao.getAll()
    }

    /**
     * The DAO write runs as soon as store is called, on the calling thread, not when the Single is
     * subscribed. Any Exception it throws becomes a Fail outcome, not an error signal.
     */
    fun store(billingCycles: List<BillingCycle>): Single<Outcome<Unit>> {
        return try {
            billingCycleDao.store(billingCycles)
            Unit.toOutcome()
        } catch (e: Exception) {
            e.toErrorOutcome()
        }.toSingle()
    }

    fun deleteAll(): Completable {
        // fromCallable waits until subscription to run the delete, and an exception thrown there
        // arrives as an error signal.
        return Completable.fromCallable { billingCycleDao.deleteAll() }
    }
}
