package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import android.view.View
import com.dordavio.blueprint.R
import com.dordavio.blueprint.rewrite.mvi.commons.KotlinEpoxyHolder

/**
 * Holds a filter chip of epoxy_item_usage_filter; the weather and thing filters share it.
 */
class WeatherFilterModelHolder : KotlinEpoxyHolder() {
    val rootView by bind<View>(R.id.root)
}
