@file:JvmName("BarChartKt")

package com.dordavio.blueprint.rewrite.widgets

/**
 * Alpha factor for date text: 0.54 gives 54% opacity.
 */
const val dateAlpha = 0.54f
