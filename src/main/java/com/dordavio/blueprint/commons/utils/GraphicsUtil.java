/*
 * Tints drawables with a given colour.
 */
package com.dordavio.blueprint.commons.utils;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Holds static drawing helpers only.
 */
public class GraphicsUtil {

    /**
     * Tints the drawable in place. mutate() keeps the tint off other views that share its resource.
     */
    public static void tintDrawable(Drawable drawable, @ColorInt int color) {
        DrawableCompat.setTint(drawable.mutate(), color);
    }
}
