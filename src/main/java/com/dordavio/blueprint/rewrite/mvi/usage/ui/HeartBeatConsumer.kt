/*
 * Feeds each heartbeat Usage to the fragment's dial, then reads the view-model state once to
 * decide on the chart pulse; the !! throws while that flag is not loaded.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.ui

import com.airbnb.mvrx.withState
import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage

import io.reactivex.functions.Consumer

class HeartBeatConsumer(
  private val fragment: UsageFragment) : Consumer<Usage> {
  override fun accept(usage: Usage) {
    with(fragment) {
      dial.receiveHeartBeat(usage)
      // Pulse the real-time chart only when real-time graphing is enabled
      withState(brainStemUsageViewModel) {
        if (it.enableRTG()!!) {
          fragment.realTimeChart.animatePulse()
        }
      }
    }
  }
}
