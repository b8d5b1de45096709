package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

enum class GranularityTypeConstants(val key: String) {
    MINUTE("minute"), HOUR("hour"), DAY("day"), WEEK("week"), MONTH("month"),
    BILLING_PERIOD("billing_period"), INTERVAL("interval")
}

/** The length of a usage period, by granularity key. */
data class Interval(val granularity: String)

object IntervalConstants {
    val minute = Interval(GranularityTypeConstants.MINUTE.key)
    val hour = Interval(GranularityTypeConstants.HOUR.key)
    val day = Interval(GranularityTypeConstants.DAY.key)
    val week = Interval(GranularityTypeConstants.WEEK.key)
    val month = Interval(GranularityTypeConstants.MONTH.key)
    val bill = Interval(GranularityTypeConstants.BILLING_PERIOD.key)
    val interval = Interval(GranularityTypeConstants.INTERVAL.key)
}
