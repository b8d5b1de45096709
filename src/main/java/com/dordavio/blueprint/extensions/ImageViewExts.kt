/*
 * Tints an image view with a color resource, resolved against the view's context and theme.
 */
package com.dordavio.blueprint.extensions

import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun ImageView.tint(@ColorRes color: Int) {
    setColorFilter(ContextCompat.getColor(context, color))
}
