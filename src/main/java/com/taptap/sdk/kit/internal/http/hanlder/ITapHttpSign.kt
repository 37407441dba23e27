/*
 * Supplies the headers of every request: getHeaders gives the identity set, and then handle may
 * add to the same map before AbsTapHttpParam builds the request from it.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil

interface ITapHttpSign {
    /**
     * The SDK's identity headers.
     */
    fun getHeaders(moduleName: String, moduleVersion: String, method: String): Map<String, String> = mapOf(
        "X-SDK-Module" to moduleName,
        "X-SDK-Module-Version" to moduleVersion,
        "X-SDK-Client-ID" to TapTapKit.sdkOptions.clientId,
        "X-SDK-Install-ID" to TapIdentifierUtil.installUUID,
    )

    /**
     * May add headers to [HandleData.headers] before they are sent.
     */
    fun handle(data: HandleData) {}

    /**
     * headers is the live map that the request is built from; handle sees the body both before and
     * after compression.
     */
    class HandleData(
        val url: String,
        val method: String,
        val enableAuthorization: Boolean,
        val rawContentBytes: ByteArray,
        val compressContentBytes: ByteArray,
        val headers: MutableMap<String, String>,
    )
}
