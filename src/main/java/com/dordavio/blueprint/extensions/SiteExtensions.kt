/*
 * Stores a launched site in the app-wide state, together with its energy bridge, which is null
 * when the site has none.
 */
@file:JvmName("SiteExtensions")

package com.dordavio.blueprint.extensions

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.domain.customer.Site

/** Makes the launched site the app's current site, with its energy bridge. */
fun Site.handleSiteLaunchUpdates(autoLogin: Boolean) {
    DordavioApp.site = this
    DordavioApp.energyBridge = energyBridge
}
