package com.dordavio.blueprint.rewrite.mvi.usage.ui.mvrx

import com.dordavio.blueprint.rewrite.mvi.budget.domain.UsageTarget
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThingType
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage
import com.dordavio.blueprint.rewrite.mvi.weather.domain.Weather
import com.dordavio.blueprint.rewrite.widgets.BarStack

/**
 * State for the **Usage** screen. It holds the values needed for rendering the usage screen with data.
 *
 * @param barGraphData Maps a [DomainThing] to a [List] of [DomainUsage], which represents the data
 * to be displayed for the vertical bar graph of that [DomainThing].
 * @param dissagBars Maps a [DomainThing] to a [List] of [BarStack]; which represents the usage data
 * for a given [DomainThing] that has been disaggregated.
 * @param breakdownData Maps a [DomainThing] to its corresponding [DomainUsage]; represents the data
 * to be shown for the "breakdown" column of cards in the screen.
 * @param things Represents the [DomainThing]s to be displayed in the screen.
 * @param thingTypes Represents the [List] of [DomainThingType]s to be displayed in the screen.
 * @param weatherList Represents the [List] of [Weather] to be displayed in the screen.
 * @param currentYoY Maps a [DomainThing] to its current year usage value; used for displaying year
 * over year info.
 * @param previousYoY Maps a [DomainThing] to its previous year usage value; used for displaying year
 * over year info.
 * @param usageTarget the current target for the user's usage.
 */
data class UsageScreen(
    val barGraphData: Map<DomainThing, List<DomainUsage>> = emptyMap(),
    val bars: List<BarStack> = emptyList(),
    val dissagBars: Map<DomainThing, List<BarStack>> = emptyMap(),
    val breakdownData: Map<DomainThing, DomainUsage> = emptyMap(),
    val things: Things,
    val thingTypes: List<DomainThingType>,
    val weatherList: List<Weather> = emptyList(),
    val currentYoY: Map<DomainThing, DomainUsage> = emptyMap(),
    val previousYoY: Map<DomainThing, DomainUsage> = emptyMap(),
    val usageTarget: UsageTarget
)
