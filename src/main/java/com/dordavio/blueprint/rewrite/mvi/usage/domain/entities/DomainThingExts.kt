package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType

/** Weather of the bar graph's range: epoch millis from [startTime] to [endTime], per [interval]. */
data class WeatherUsageRequest(val startTime: Long, val endTime: Long, val interval: Interval)

/** Whether the thing reports minute readings, so the dial can draw it. */
fun DomainThing.canShowMinuteData(): Boolean = minimumGranularityType == GranularityTypeConstants.MINUTE.key

/** The things a source (meter, energy bridge or device) currently reports for. */
fun List<DomainThing>.filterCurrentlyAssociatedWithASource(): List<DomainThing> = filter { it.currentSourceAssociation() != null }

/** The whole-home meter of [fuelType]. */
fun List<DomainThing>.wholeHomeAggregate(fuelType: FuelType): DomainThing =
    first { it.isMeter() && it.fuelTypeId == fuelType.value }
