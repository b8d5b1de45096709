/*
 * Callback through which the breakdown row reports the selected rate group.
 */
package com.dordavio.blueprint.rewrite.usage.ui.epoxy.usage

interface OnPeakSelectedListener {
    fun onCostContainerClicked(rateGroupId: Int)
}
