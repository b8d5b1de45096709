/*
 * The presenter contract for plan selection: the view hands it the plan the user picked.
 */
package com.dordavio.blueprint.subscription.activities.selection.presenter

import com.dordavio.blueprint.apiclient.models.access.CustomerSubscription

interface SubscriptionPlanSelectionPresenter {
    fun setPlanSelected(plan: CustomerSubscription)
}
