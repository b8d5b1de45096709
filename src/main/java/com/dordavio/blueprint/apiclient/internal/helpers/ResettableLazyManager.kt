/*
 * Keeps the delegates that have computed a value; reset() resets each one, then empties the list,
 * so a delegate returns only after its next read re-registers it.
 */
package com.dordavio.blueprint.apiclient.internal.helpers

import java.util.LinkedList

internal class ResettableLazyManager {

    private val managedDelegates: LinkedList<Resettable> = LinkedList<Resettable>()

    internal fun register(managed: Resettable) {
        synchronized(managedDelegates) {
            managedDelegates.add(managed)
        }
    }

    fun reset() {
        synchronized(managedDelegates) {
            managedDelegates.forEach { it.reset() }
            managedDelegates.clear()
        }
    }
}
