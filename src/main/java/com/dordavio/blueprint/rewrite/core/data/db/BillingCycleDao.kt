/*
 * Reads, stores and clears bill periods in the BillingCycle table. Reads run when the Single is
 * subscribed, and store writes every cycle in one transaction.
 */
package com.dordavio.blueprint.rewrite.core.data.db

import com.dordavio.blueprint.Database
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle

import io.reactivex.Single

/** The stored bill periods, in start order. */
class BillingCycleDao(private val database: Database) {

    fun getAll(): Single<List<BillingCycle>> = Single.fromCallable {
        database.driver.rows("SELECT cycleStart, cycleEnd FROM BillingCycle ORDER BY cycleStart") {
            // A null start or end throws, which the Single reports as an error.
            BillingCycle(it.getString(0)!!, it.getString(1)!!)
        }
    }

    fun store(billingCycles: List<BillingCycle>) = database.transaction {
        billingCycles.forEach {
            database.driver.exec("INSERT OR REPLACE INTO BillingCycle VALUES (?, ?)", it.start, it.end)
        }
    }

    fun deleteAll() = database.driver.exec("DELETE FROM BillingCycle")
}
