/*
 * Exposes the compound view at R.id.root, typed as TouAverageBreakdownCompoundView, to its Epoxy
 * model.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder
import com.dordavio.blueprint.rewrite.widgets.TouAverageBreakdownCompoundView

class TouBreakdownEpoxyModelHolder : KotlinEpoxyHolder() {
    val rootView by bind<TouAverageBreakdownCompoundView>(R.id.root)
}
