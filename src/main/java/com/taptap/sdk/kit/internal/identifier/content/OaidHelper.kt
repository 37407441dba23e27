/*
 * Keeps the cert that the options gave and passes it with each OAID query.
 */
package com.taptap.sdk.kit.internal.identifier.content

import android.content.Context
import com.device.oaid.OaidService

/**
 * Asks the device's OAID service, handing it the cert that the options gave.
 */
internal object OaidHelper {
    private var cert: String? = null

    fun setCertString(cert: String?) {
        this.cert = cert
    }

    /**
     * A null from the service becomes an empty string, so callers never get null.
     */
    fun getOAID(context: Context): String = OaidService.getOAID(context, cert) ?: ""
}
