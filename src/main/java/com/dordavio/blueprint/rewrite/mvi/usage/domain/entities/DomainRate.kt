package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

/** A time-of-use rate group; colorCode is hex without '#'. */
data class DomainRateGroup(val description: String? = null, val colorCode: String? = null)

/** A rate interval: its cost per unit and the minutes of the day (start..end, inclusive) it covers. */
data class DomainRateIntervalType(val unitCost: Double? = null, val applicability: Applicability? = null)

data class Applicability(val start: Int? = null, val end: Int? = null)
