package com.dordavio.blueprint.mqttdevices.device

import java.util.UUID

/** A device of the site, as the legacy API lists it. */
data class Device(val uuid: UUID, val name: String?)
