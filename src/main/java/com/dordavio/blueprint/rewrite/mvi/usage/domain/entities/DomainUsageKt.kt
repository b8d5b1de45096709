@file:JvmName("DomainUsageKt")

package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

import java.util.Locale

// Sums cost and usage per rate grouping; other fields come from the group's first container.
fun Collection<DomainUsage.CostContainer>.mergeByRateGroupId(): List<DomainUsage.CostContainer> {
  val result = mutableListOf<DomainUsage.CostContainer>()
  // mutableMapOf keeps insertion order, so groups come out in order of first occurrence.
  val map: MutableMap<Int, MutableList<DomainUsage.CostContainer>> = mutableMapOf()
  for (it in this) {
    val key = it.rateGroupingId
    map[key] = map[key] ?: mutableListOf()
    map[key]!!.add(it)
  }
  map.forEach {
    var cost = 0.0
    var totalUnit = 0.0
    it.value.forEach { costContainer ->
      cost += costContainer.cost ?: 0.0
      totalUnit += costContainer.totalUnit ?: 0.0
    }
    result.add(it.value.first().copy(cost = cost, totalUnit = totalUnit))
  }

  return result
}

fun Collection<DomainUsage>.mergeCostContainersByRateGroupId(): List<DomainUsage> {
  return this.map { it.mergeCostContainersByRateGroupId() }
}

const val ALWAYS_ON = "always on"

fun DomainThing.isAlwaysOn(): Boolean {
  // A null type returns false.
  return this.type?.lowercase(Locale.getDefault()) == ALWAYS_ON
}

fun DomainThing.isMeter(): Boolean = category == ThingCategoryConstants.wholeHomeMeter.name
