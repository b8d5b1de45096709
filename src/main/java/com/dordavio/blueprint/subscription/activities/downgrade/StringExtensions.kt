/*
 * The negation of isNullOrEmpty, so both null and an empty string give false.
 */
package com.dordavio.blueprint.subscription.activities.downgrade

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
