package com.dordavio.blueprint.rewrite.mvi.usage.domain.entities

/** A metered thing of a site (the meter itself, or a device under it). */
data class DomainThing(
    val siteId: String? = null,
    val id: String = "",
    val type: String? = null,
    val name: String? = null,
    val idx: String = "",
    val updatedNm: String = "",
    val createdNm: String = "",
    val uuid: String = id,
    val sourceAssociation: String? = null
) {
    fun currentSourceAssociation(): String? = sourceAssociation
}
