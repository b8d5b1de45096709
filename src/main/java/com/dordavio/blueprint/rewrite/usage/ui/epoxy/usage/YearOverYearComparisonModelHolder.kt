/*
 * Gives the year-over-year model its view: the view with id root, typed as ComparisonBarView,
 * through KotlinEpoxyHolder's bind delegate.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.aepohio.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder
import com.dordavio.blueprint.rewrite.widgets.ComparisonBarView

class YearOverYearComparisonModelHolder : KotlinEpoxyHolder() {

    val root by bind<ComparisonBarView>(R.id.root)
}
