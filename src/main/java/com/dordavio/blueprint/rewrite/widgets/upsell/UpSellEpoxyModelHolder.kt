/*
 * An Epoxy holder that exposes the up-sell compound view found under the root id.
 */
package com.dordavio.blueprint.rewrite.widgets.upsell

import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

class UpSellEpoxyModelHolder : KotlinEpoxyHolder() {
    val rootView by bind<UpSellCompoundView>(R.id.root)
}
