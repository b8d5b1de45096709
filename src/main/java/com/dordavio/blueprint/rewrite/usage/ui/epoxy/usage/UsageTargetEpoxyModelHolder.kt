/*
 * Holds the TextView showing the usage target row, bound by its id.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.widget.TextView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

class UsageTargetEpoxyModelHolder : KotlinEpoxyHolder() {
    val textUsageTargetValue by bind<TextView>(R.id.textUsageTargetValue)
}
