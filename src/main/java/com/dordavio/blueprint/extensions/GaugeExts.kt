/*
 * Maps a meter reading to the angle a gauge sweeps, on a logarithmic scale.
 */
package com.dordavio.blueprint.extensions

import kotlin.math.abs
import kotlin.math.ln

/** The gauge's full sweep in degrees. */
const val GAUGE_SWEEP_MAX = 320f

/**
 * The gauge sweep for a reading on a log scale from min to max: each doubling adds the same angle.
 * Below min (or negative, solar) the magnitude is used; the result is clamped to 0..320.
 */
fun angleForProgress(progress: Double?, min: Double, max: Double): Float {
    val magnitude = abs(progress ?: 0.0)
    if (magnitude <= min) return 0f
    // With min 0.1 and max 10, a reading of 1 gives 320 × ln 10 / ln 100 = 160. A reading of 100
    // gives 480, which is clamped to 320.
    return (GAUGE_SWEEP_MAX * ln(magnitude / min) / ln(max / min)).toFloat().coerceIn(0f, GAUGE_SWEEP_MAX)
}
