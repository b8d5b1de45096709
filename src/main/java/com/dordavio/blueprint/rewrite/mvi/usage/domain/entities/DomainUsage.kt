package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

import java.util.Locale

/**
 * Usage for one thing, with an optional per-rate-group breakdown in costContainers and an optional
 * forecast.
 */
data class DomainUsage(val costContainers: List<CostContainer> = emptyList(),
                       val thing: DomainThing,
                       val cost: Double? = null,
                       val startTime: String,
                       val totalUnit: Double?,
                       val forecast: Forecast? = null) {
  /**
   * Returns a copy with one container per rateGroupingId; all other fields are unchanged.
   */
  fun mergeCostContainersByRateGroupId(): DomainUsage {
    return copy(costContainers = costContainers.mergeByRateGroupId())
  }

  data class CostContainer(val timeStamp: String,
                           val totalUnit: Double?,
                           val cost: Double?,
                           val intervalTypeId: Int? = null,
                           val rateGroupingId: Int,
                           val granularity: String,
                           val thingUuid: String,
                           val rateGroup: DomainRateGroup? = null,
                           val rateIntervalType: DomainRateIntervalType? = null)

  data class Forecast(val cost: Double?, val totalUnit: Double)
}

// Sums cost and usage per rate grouping; other fields come from the group's first container.
fun Collection<DomainUsage.CostContainer>.mergeByRateGroupId(): List<DomainUsage.CostContainer> {
  val result = mutableListOf<DomainUsage.CostContainer>()
  // mutableMapOf keeps insertion order, so the groups come out in order of each id's first
  // appearance: ids [2, 1, 2] give 2, then 1.
  val map: MutableMap<Int, MutableList<DomainUsage.CostContainer>> = mutableMapOf()
  for (container in this) {
    val key = container.rateGroupingId
    map[key] = map[key] ?: mutableListOf()
    map[key]!!.add(container)
  }
  map.forEach {
    var cost = 0.0
    var totalUnit = 0.0
    it.value.forEach { costContainer ->
      cost += costContainer.cost ?: 0.0
      totalUnit += costContainer.totalUnit ?: 0.0
    }
    // first() cannot fail, because every list in the map received at least one container. Empty
    // input returns an empty list.
    result.add(it.value.first().copy(cost = cost, totalUnit = totalUnit))
  }

  return result
}

fun Collection<DomainUsage>.mergeCostContainersByRateGroupId(): List<DomainUsage> {
  return this.map { it.mergeCostContainersByRateGroupId() }
}

const val ALWAYS_ON = "always on"

fun DomainThing.isAlwaysOn(): Boolean {
  // A null type is never always on.
  return this.type?.lowercase(Locale.getDefault()) == ALWAYS_ON
}

fun DomainThing.isMeter(): Boolean = category == ThingCategoryConstants.wholeHomeMeter.name
