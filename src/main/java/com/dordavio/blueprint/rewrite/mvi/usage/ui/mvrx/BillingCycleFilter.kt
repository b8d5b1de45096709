/*
 * RxJava Function that keeps only billing cycles whose start is before the current date, with both
 * formatted as usage dates.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.core.isBefore
import com.dordavio.blueprint.rewrite.core.toUsageDateFormat
import com.dordavio.blueprint.rewrite.mvi.billing.domain.BillingCycle

import io.reactivex.functions.Function

import org.joda.time.DateTime

internal object BillingCycleFilter : Function<List<BillingCycle>, List<BillingCycle>> {
    override fun apply(cycles: List<BillingCycle>): List<BillingCycle> {
        return cycles.filter {
            // DateTime.now() is read again for each cycle.
            isBefore(it.start, DateTime.now().toUsageDateFormat())
        }
    }
}
