/*
 * Exposes UsageScreenState.currentRequests as a property reference with matching name, owner and
 * JVM getter signature (returning an Async), so code taking a KProperty1 can read it.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Provides ability to access current request property from [BaseMvRxState] subclass.
 */
internal object CurrentRequestsProperty : PropertyReference1() {

    /**
     * The cast is unchecked, so passing any other receiver type throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as UsageScreenState).currentRequests

    override val name: String
        get() = "currentRequests"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(UsageScreenState::class.java)

    override fun getSignature(): String = "getCurrentRequests()Lcom/airbnb/mvrx/Async;"

}
