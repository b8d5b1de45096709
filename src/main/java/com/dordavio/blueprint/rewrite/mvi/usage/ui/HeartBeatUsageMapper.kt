/*
 * Unwraps the Usage carried by a heartbeat event, used as the map step of the heartbeat bus
 * stream.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.HeartBeatEvent

import io.reactivex.functions.Function

object HeartBeatUsageMapper : Function<HeartBeatEvent, Usage> {
  override fun apply(event: HeartBeatEvent): Usage {
    return event.usage
  }

}
