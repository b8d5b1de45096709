/*
 * Wraps a Context in small lookup objects, so that colors, strings and whole-pixel dimensions can
 * be read with index syntax on a resource id.
 */
package com.dordavio.blueprint.extensions

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Resolves colors through ContextCompat, so they follow the context's theme on every API level.
 */
class CompatColors(private val context: Context) {
    @ColorInt
    operator fun get(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)
}

class Strings(private val context: Context) {
    operator fun get(@StringRes id: Int): String = context.getString(id)
}

/**
 * Each call makes a new wrapper around the given context.
 */
fun Context.getCompatColors() = CompatColors(this)

fun Context.getStrings() = Strings(this)

/** Dimensions in whole pixels. */
class DimensInt(private val context: Context) {
    // getDimensionPixelSize rounds to whole pixels and turns any nonzero size into at least one
    // pixel.
    operator fun get(@DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}

fun Context.getDimensInt() = DimensInt(this)
