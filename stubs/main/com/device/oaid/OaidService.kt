// Stand-in for the device's OAID service: one random id per device (here, per process).
package com.device.oaid

import android.content.Context
import java.util.UUID

object OaidService {
    private val oaid = UUID.randomUUID().toString()

    @Suppress("UNUSED_PARAMETER")
    fun getOAID(context: Context, cert: String?): String? = oaid
}
