package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

data class DomainUsage(val costContainers: List<CostContainer> = emptyList(),
                       val thing: DomainThing,
                       val cost: Double? = null,
                       val startTime: String,
                       val totalUnit: Double?,
                       val forecast: Forecast? = null) {
  /**
   * Only the containers are merged; the top-level cost, totalUnit and forecast are kept as they
   * are, and the original instance is left unchanged.
   */
  fun mergeCostContainersByRateGroupId(): DomainUsage {
    return copy(costContainers = costContainers.mergeByRateGroupId())
  }

  /**
   * rateGroupingId is the key used when merging containers.
   */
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
