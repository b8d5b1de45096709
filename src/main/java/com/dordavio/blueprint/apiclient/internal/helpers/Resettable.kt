/*
 * Lets a helper's state be returned to its start.
 */
package com.dordavio.blueprint.apiclient.internal.helpers

internal interface Resettable {
    fun reset()
}
