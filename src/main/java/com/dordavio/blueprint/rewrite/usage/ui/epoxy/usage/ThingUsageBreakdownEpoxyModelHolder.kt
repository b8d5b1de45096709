/*
 * Gives the breakdown row's views to ThingUsageBreakdownEpoxyModel, each one found by id through
 * the inherited bind delegate.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder
import com.dordavio.blueprint.rewrite.widgets.BudgetProgressBar

class ThingUsageBreakdownEpoxyModelHolder : KotlinEpoxyHolder() {
    /**
     * Supplies the context the model uses for drawables, colours and preferences, and takes the
     * row background.
     */
    val root by bind<ViewGroup>(R.id.root)
    val viewDivider by bind<View>(R.id.viewDivider)
    val iconUsage by bind<ImageView>(R.id.iconUsage)
    val textUsageTitle by bind<TextView>(R.id.textUsageTitle)
    val textUsageValue by bind<TextView>(R.id.textUsageValue)
    val textUsagePercentage by bind<TextView>(R.id.textUsagePercentage)
    val barUsage by bind<BudgetProgressBar>(R.id.barUsage)
}
