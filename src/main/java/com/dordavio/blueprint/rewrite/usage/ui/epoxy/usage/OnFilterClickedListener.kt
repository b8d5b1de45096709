package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainThing

interface OnFilterClickedListener {
    fun onWeatherClicked()

    /**
     * Receives the tapped thing, or null when the selected filter is tapped again to clear it.
     */
    fun onFilterSelected(domainThing: DomainThing?)
}
