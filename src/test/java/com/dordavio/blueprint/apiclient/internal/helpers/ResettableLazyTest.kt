/*
 * Checks that a ResettableLazy delegate registered with a manager runs its initializer only on
 * first read, caches the result, and runs it again after manager.reset(); a reset before any read
 * runs nothing, as computed counts the runs.
 */
package com.dordavio.blueprint.apiclient.internal.helpers

import org.junit.Assert.assertEquals
import org.junit.Test

class ResettableLazyTest {

    private val manager = ResettableLazyManager()
    private var computed = 0
    private val value: Int by ResettableLazy(manager) { ++computed }

    @Test
    fun valueResetThroughTheManagerIsComputedAgainOnNextRead() {
        manager.reset()
        assertEquals(0, computed)
        assertEquals(1, value)
        assertEquals(1, value)
        manager.reset()
        assertEquals(1, computed)
        assertEquals(2, value)
    }
}
