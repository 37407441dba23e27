/*
 * Builds a POST request with a protobuf body taken from the supplied lambda. It adds the sign
 * handler's headers to a copy of the header map. The body is compressed, and both the raw and
 * compressed bytes go to the sign handler before the compressed bytes are posted.
 */
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpSign
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class TapHttpProtobufParam internal constructor(
    http: TapHttp,
    url: String,
    val protobufByteArray: () -> ByteArray
) : AbsTapHttpParam<TapHttpProtobufParam>(
    http = http,
    url = url,
    method = "POST"
) {
    override fun buildRequest(): Request {
        val headerParams: MutableMap<String, String> = this.headerParams.toMutableMap()
        headerParams.putAll(tapHttp.signHandler.getHeaders(tapHttp.moduleName, tapHttp.moduleVersion, method))

        val requestUrl = buildUrlString()

        val contentBytes = getContentByteArray()
        val compressContentBytes = tapHttp.compressHandler.handle(contentBytes)

        // The handler sees the same mutable headers later added to the builder, so it runs first.
        tapHttp.signHandler.handle(
            ITapHttpSign.HandleData(
                url = requestUrl,
                method = method,
                enableAuthorization = tapHttp.enableAuthorization,
                rawContentBytes = contentBytes,
                compressContentBytes = compressContentBytes,
                headers = headerParams
            )
        )

        val contentType = MediaType.parse("application/x-protobuf")
        return Request.Builder().apply {
            url(requestUrl)
            headerParams.forEach { (key, value) ->
                addHeader(key, value)
            }
        }.post(RequestBody.create(contentType, compressContentBytes)).build()
    }

    /**
     * The lambda runs on every call, so each build encodes the payload afresh.
     */
    override fun getContentByteArray(): ByteArray = protobufByteArray()

    /**
     * The binary payload is never written to the log; only a fixed label is.
     */
    override fun getTechnicalLogParam(): String = "ProtobufData()"
}
