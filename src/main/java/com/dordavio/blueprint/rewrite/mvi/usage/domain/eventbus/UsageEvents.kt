package com.dordavio.blueprint.rewrite.mvi.usage.domain.eventbus

import com.dordavio.blueprint.rewrite.mvi.usage.domain.Usage
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage

/** The energy bridge's instantaneous demand. */
data class HeartBeatEvent(val usage: Usage)

/** A live gas AMR reading. */
data class GasAmrLiveDataEvent(val usage: Usage)

/** The whole-home usage of the minute just ended. */
data class LiveMinuteSummationEvent(val usage: DomainUsage)

/** Asks the usage screen to show or close its weather tooltip. */
object TooltipEvent
