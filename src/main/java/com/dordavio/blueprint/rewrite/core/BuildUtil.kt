package com.dordavio.blueprint.rewrite.core

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.Interval
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants

/**
 * Usage interval granularity per service network id.
 * Needs an entry for every flavor that has interval data.
 */
val serviceNetworkToIntervalMap: Map<Int, Interval> = mapOf(
    Flavor.BCHYDRO.serviceNetworkId to IntervalConstants.hour,
    Flavor.BLUEPRINT.serviceNetworkId to IntervalConstants.hour,
    Flavor.DTE.serviceNetworkId to IntervalConstants.hour,
    Flavor.LGEKU.serviceNetworkId to IntervalConstants.hour,
    Flavor.AEP.serviceNetworkId to IntervalConstants.interval
)
/**
 * Only DTE's id 17 is listed, so bill data is reported for DTE builds alone.
 */
val serviceNetworksWithBillData: Set<Int> = setOf(
    Flavor.DTE.serviceNetworkId
)

// 5 is the service network id this build is made for
fun hasIntervalData(): Boolean = serviceNetworkToIntervalMap.containsKey(Flavor.AEP.serviceNetworkId)
/**
 * With 5 (AEP), hasIntervalData() is true and hasBillData() is false, since 17 is the only id with
 * bill data.
 */
fun hasBillData(): Boolean = serviceNetworksWithBillData.contains(Flavor.AEP.serviceNetworkId)
