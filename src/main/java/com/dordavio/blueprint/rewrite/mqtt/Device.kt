package com.dordavio.blueprint.rewrite.mqtt

/** A device the energy bridge reads, as its device list reply names it. */
data class Device(val uuid: String, val name: String?, val type: String?)
