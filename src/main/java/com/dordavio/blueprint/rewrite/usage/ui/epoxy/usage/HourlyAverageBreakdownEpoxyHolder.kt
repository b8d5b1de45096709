/*
 * Holds the root ConstraintLayout of an hourly average breakdown item, bound by its id.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import androidx.constraintlayout.widget.ConstraintLayout
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

class HourlyAverageBreakdownEpoxyHolder : KotlinEpoxyHolder() {
    val rootView by bind<ConstraintLayout>(R.id.root)
}
