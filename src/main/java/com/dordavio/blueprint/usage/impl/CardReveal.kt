package com.dordavio.blueprint.usage.impl

/** Where a revealed card starts its reveal from. */
data class RevealModelCoordinates(val x: Int, val y: Int)

/** A card of the usage screen that can be revealed. */
interface CardReveal
