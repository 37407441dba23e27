/*
 * Builds a POST request whose body is the form map written as key=value pairs joined by "&".
 * Values are percent-encoded with Uri.encode, and keys are written as they are. buildRequest
 * copies the headers and adds the sign handler's headers. It then encodes the body, compresses it
 * and hands both byte arrays to the sign handler. Finally it posts the compressed bytes with a
 * form content type.
 */
package com.taptap.sdk.kit.internal.http.param

import android.net.Uri
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpSign
import com.taptap.sdk.kit.internal.json.TapJson
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import kotlinx.serialization.encodeToString

class TapHttpFormParam internal constructor(
    http: TapHttp,
    url: String,
    private val form: Map<String, String>,
) : AbsTapHttpParam<TapHttpFormParam>(
    http = http,
    url = url,
    method = "POST"
) {
    override fun buildRequest(): Request {
        // Copying keeps the sign handler's headers out of the shared map, so each build starts
        // from the same base headers.
        val headerParams: MutableMap<String, String> = this.headerParams.toMutableMap()
        headerParams.putAll(tapHttp.signHandler.getHeaders(tapHttp.moduleName, tapHttp.moduleVersion, method))

        val requestUrl = buildUrlString()

        val contentBytes = getContentByteArray()
        val compressContentBytes = tapHttp.compressHandler.handle(contentBytes)

        // The handler gets the same mutable map that is copied into the request below, so anything
        // it adds there is sent; this call must come before the builder.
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

        val contentType = MediaType.parse("application/x-www-form-urlencoded")
        return Request.Builder().apply {
            url(requestUrl)
            headerParams.forEach { (key, value) ->
                addHeader(key, value)
            }
        }.post(RequestBody.create(contentType, compressContentBytes)).build()
    }

    override fun getContentByteArray(): ByteArray {
        // For example, {"a" to "x y"} gives "a=x%20y"; an empty map gives an empty body.
        val content = form.entries.map { entry ->
            "${entry.key}=${Uri.encode(entry.value)}"
        }.joinToString("&")
        return content.toByteArray()
    }

    override fun getTechnicalLogParam(): String {
        // Serialization failures are logged and shown as "null"
        val formJson = try {
            TapJson.json.encodeToString<Map<String, String>>(form)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        return "form=$formJson"
    }
}
