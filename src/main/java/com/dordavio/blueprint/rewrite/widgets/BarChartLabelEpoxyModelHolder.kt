package com.dordavio.blueprint.rewrite.widgets

import androidx.constraintlayout.widget.ConstraintLayout
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

class BarChartLabelEpoxyModelHolder : KotlinEpoxyHolder() {
    /**
     * The id comes from com.dordavio.aepohio.R, so the item layout must declare a ConstraintLayout
     * with that id.
     */
    val rootView by bind<ConstraintLayout>(com.dordavio.aepohio.R.id.root)
}
