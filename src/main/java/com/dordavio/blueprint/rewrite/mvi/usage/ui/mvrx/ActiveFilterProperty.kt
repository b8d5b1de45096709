/*
 * Exposes UsageScreenState.activeFilter as a property reference with matching name, owner and JVM
 * getter signature (returning an Async), so code taking a KProperty1 can read it.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Provides ability to access active filter property from [BaseMvRxState] subclass.
 */
internal object ActiveFilterProperty : PropertyReference1() {

    /**
     * The cast is unchecked, so any receiver other than a UsageScreenState throws
     * ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as UsageScreenState).activeFilter

    override val name: String
        get() = "activeFilter"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(UsageScreenState::class.java)

    override fun getSignature(): String = "getActiveFilter()Lcom/airbnb/mvrx/Async;"

}
