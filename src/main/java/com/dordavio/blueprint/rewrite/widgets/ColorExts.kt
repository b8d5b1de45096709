/*
 * Looks up a colour resource in the given context's theme.
 */
package com.dordavio.blueprint.rewrite.widgets

import android.content.Context
import androidx.annotation.ColorRes

fun color(context: Context, @ColorRes id: Int): Int = context.getColor(id)
