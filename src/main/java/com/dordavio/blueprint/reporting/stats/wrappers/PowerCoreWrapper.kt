/*
 * Sends each tracked event by writing its key to the platform log at info level under one fixed
 * tag.
 */
package com.dordavio.blueprint.reporting.stats.wrappers

import android.util.Log
import com.dordavio.blueprint.stats.StatTracker
import com.dordavio.blueprint.stats.model.Event
import com.dordavio.blueprint.stats.model.key

/** Reports tracked events to the platform's log. */
class PowerCoreWrapper : StatTracker.Wrapper {
    override fun send(event: Event) {
        Log.i("PowerCore", event.key)
    }
}
