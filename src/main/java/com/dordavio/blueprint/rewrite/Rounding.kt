package com.dordavio.blueprint.rewrite

import java.math.BigDecimal
import java.math.RoundingMode

/** Rounds half up to the given number of decimals. */
fun round(value: Double, decimals: Int): Double =
    BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()
