/*
 * A property delegate whose lazily computed value can be dropped: reset() installs a fresh lazy,
 * so the next read runs init again.
 */
package com.dordavio.blueprint.apiclient.internal.helpers

import kotlin.reflect.KProperty

internal class ResettableLazy<PROPTYPE>(private val manager: ResettableLazyManager, private val init: () -> PROPTYPE) : Resettable {

    @Volatile
    var lazyHolder: Lazy<PROPTYPE> = makeInitBlock()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): PROPTYPE = lazyHolder.value

    override fun reset() {
        lazyHolder = makeInitBlock()
    }

    /**
     * Registering inside the block means a delegate joins the manager only when read, and again
     * after each reset.
     */
    private fun makeInitBlock(): Lazy<PROPTYPE> = lazy {
        manager.register(this)
        init()
    }
}
