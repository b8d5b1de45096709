/*
 * Unwraps the Usage carried by a gas AMR live-data event, used as the map step on that bus stream.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus.GasAmrLiveDataEvent

import io.reactivex.functions.Function

object GasAmrUsageMapper : Function<GasAmrLiveDataEvent, Usage> {
  override fun apply(event: GasAmrLiveDataEvent): Usage {
    return event.usage
  }

}
