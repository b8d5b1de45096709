/*
 * Shorthands for setting a view's visibility. isVisible is true only for VISIBLE, not for
 * INVISIBLE or GONE.
 */
package com.dordavio.blueprint.extensions

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE
