package com.dordavio.blueprint.extensions

import androidx.annotation.DrawableRes
import com.dordavio.blueprint.R
import com.dordavio.blueprint.apiclient.models.access.CustomerSubscription

/**
 * A future-feature plan is not offered yet and has no icon.
 */
@DrawableRes
fun CustomerSubscription.iconResource(): Int? = if (futureFeature) null else R.drawable.subscription_plan_icon
