/*
 * Reflective property reference to UsageScreenState.showCost: get reads the value, while name,
 * owner class and getter signature describe it as a KProperty1.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ShowCostProperty : PropertyReference1() {
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type fails the cast.
        return (receiver as UsageScreenState).showCost
    }

    override val name: String get() {
        return "showCost"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(UsageScreenState::class.java)
    }

    override fun getSignature(): String {
        return "getShowCost()Lcom/airbnb/mvrx/Async;"
    }

}
