/*
 * Reflective property reference to UsageScreenState.billingCyclePeriods: get reads the value, and
 * name, owner and signature describe it to code that works with KProperty1 references.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object BillingCyclePeriodsProperty : PropertyReference1(){
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type throws ClassCastException.
        return (receiver as UsageScreenState).billingCyclePeriods
    }

    override val name: String get() {
        return "billingCyclePeriods"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(UsageScreenState::class.java)
    }

    override fun getSignature(): String {
        return "getBillingCyclePeriods()Lcom/airbnb/mvrx/Async;"
    }

}
