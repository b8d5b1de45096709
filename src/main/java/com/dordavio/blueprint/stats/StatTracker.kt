/*
 * Holds one process-wide tracker. It passes each event to the registered wrappers, in the order
 * they were added, and then to the result bus if one is set. Wrappers are only ever added, never
 * removed, so a duplicate registration receives each event twice.
 */
package com.dordavio.blueprint.stats

import com.dordavio.blueprint.stats.model.Event

/**
 * Sends the app's analytics events to its wrappers while tracking is on, then reports each sent
 * event to the event result bus.
 */
class StatTracker private constructor() {

    /** One destination of tracked events. */
    interface Wrapper {
        fun send(event: Event)
    }

    abstract class EventResult {
        abstract fun eventSend(event: Event)
    }

    var allowUserSet = false
    var isTracking = false
    var appVersion: String = ""
    var deviceId: String? = null
    var eventResultBus: EventResult? = null
    private val wrappers = mutableListOf<Wrapper>()

    fun addWrappers(vararg added: Wrapper) {
        wrappers.addAll(added)
    }

    fun send(event: Event) {
        // An event dropped here reaches neither the wrappers nor the result bus.
        if (!isTracking) return
        wrappers.forEach { it.send(event) }
        eventResultBus?.eventSend(event)
    }

    companion object {
        private val instance = StatTracker()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun track(tag: String, type: String) = instance.send(Event(tag, type))
    }
}
