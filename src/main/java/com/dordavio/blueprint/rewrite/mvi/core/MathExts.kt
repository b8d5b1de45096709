package com.dordavio.blueprint.rewrite.mvi.core

import kotlin.math.round

/** The multiple of step nearest to value. */
fun roundToClosest(value: Double, step: Double): Double = step * round(value / step)
