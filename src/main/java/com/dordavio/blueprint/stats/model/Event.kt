/*
 * key joins the tag and type with an underscore, so electricityusage and page_view give
 * electricityusage_page_view.
 */
package com.dordavio.blueprint.stats.model

/** An analytics event: the screen or feature it is tagged with and what happened there. */
data class Event(val tag: String, val type: String)

val Event.key: String
    get() = "${tag}_$type"
