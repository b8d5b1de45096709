/*
 * Builds a Balloon tooltip for one ToolTip entry, sized to 80% of the screen width with the arrow
 * centred.
 */
package com.dordavio.blueprint.rewrite.mvi.util

import android.content.Context
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.dordavio.blueprint.R
import com.skydoves.balloon.Balloon

/** A balloon showing [toolTip]'s message; it closes when tapped or when its owner is destroyed. */
class CustomToolTip(private val toolTip: ToolTip) {

    /**
     * The message is set after build, into the inflated layout's textToolTip view, so the layout
     * must contain that id.
     */
    fun create(context: Context, lifecycleOwner: LifecycleOwner): Balloon =
        Balloon.Builder(context)
            .setLayout(R.layout.layout_tool_tip)
            .setWidthRatio(0.8f)
            .setArrowPosition(0.5f)
            .setBackgroundColorResource(R.color.toolTipBackground)
            .setDismissWhenClicked(true)
            .setLifecycleOwner(lifecycleOwner)
            .build()
            .apply { getContentView().findViewById<TextView>(R.id.textToolTip).text = toolTip.message }
}
