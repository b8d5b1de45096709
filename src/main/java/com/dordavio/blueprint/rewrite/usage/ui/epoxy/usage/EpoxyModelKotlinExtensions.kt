/*
 * Adds block-style builders to any EpoxyController, one for each model type of this package. Each
 * creates the generated model, lets the caller's lambda configure it through the model's builder
 * interface, and then adds it to the receiving controller. This gives the same result as the
 * chained calls in BottomSheetEpoxyController, written as a configuration block.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.airbnb.epoxy.EpoxyController

/**
 * The lambda runs in full before addTo, so it must set the id, because Epoxy rejects a model that
 * is added without one.
 */
fun EpoxyController.usageBreakdownHeader(modelInitializer: UsageBreakdownHeaderEpoxyModelBuilder.() -> Unit) {
  UsageBreakdownHeaderEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.thingUsageBreakdown(modelInitializer: ThingUsageBreakdownEpoxyModelBuilder.() -> Unit) {
  ThingUsageBreakdownEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.touBreakdown(modelInitializer: TouBreakdownEpoxyModelBuilder.() -> Unit) {
  TouBreakdownEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.hourlyAverageBreakdown(modelInitializer: HourlyAverageBreakdownEpoxyModelBuilder.() -> Unit) {
  HourlyAverageBreakdownEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.filter(modelInitializer: FilterEpoxyModelBuilder.() -> Unit) {
  FilterEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.usageTarget(modelInitializer: UsageTargetEpoxyModelBuilder.() -> Unit) {
  UsageTargetEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.weatherFilter(modelInitializer: WeatherFilterEpoxyModelBuilder.() -> Unit) {
  WeatherFilterEpoxyModel_().apply(modelInitializer).addTo(this)
}

fun EpoxyController.yearOverYearComparison(modelInitializer: YearOverYearComparisonEpoxyModelBuilder.() -> Unit) {
  YearOverYearComparisonEpoxyModel_().apply(modelInitializer).addTo(this)
}
