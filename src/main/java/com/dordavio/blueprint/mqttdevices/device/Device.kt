package com.dordavio.blueprint.mqttdevices.device

import android.content.Context
import com.dordavio.blueprint.R
import java.util.UUID

/** A device of the site, as the legacy API lists it. */
data class Device(val uuid: UUID, val name: String?) {

    /** The legacy list carries no device kind, so every device shows the plug icon. */
    @Suppress("UNUSED_PARAMETER")
    fun getDeviceIcon(context: Context): Int = R.drawable.ic_devices_plug
}
