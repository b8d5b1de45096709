package com.dordavio.blueprint.apiclient.models.access

/**
 * A subscription plan the customer can hold. A future-feature plan is not offered yet.
 */
data class CustomerSubscription(
    val name: String?,
    val subtitle: String?,
    val rate: String?,
    val futureFeature: Boolean = false
)
