package com.dordavio.blueprint.extensions

import android.view.View

fun View.invisible() {
    visibility = View.INVISIBLE
}
