/*
 * Callbacks from the up-sell view: an upgrade tap carrying its action code, or a tap that hides
 * the up-sell.
 */
package com.dordavio.blueprint.rewrite.widgets.upsell

interface OnUpSellClickListener {
    /** cta is UpSellCompoundView.CTA_SUBSCRIPTIONS, CTA_REQUEST or CTA_EB_SETUP. */
    fun onUpgradeClick(cta: Int)
    fun onHideUpsSellClick()
}
