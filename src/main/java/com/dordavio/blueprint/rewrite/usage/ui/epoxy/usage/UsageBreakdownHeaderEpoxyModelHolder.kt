/*
 * Holds the TextView of the breakdown header's period, bound by its id.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.widget.TextView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

class UsageBreakdownHeaderEpoxyModelHolder : KotlinEpoxyHolder() {
    val textBreakdownPeriod by bind<TextView>(R.id.textBreakdownPeriod)
}
