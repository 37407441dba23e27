/*
 * Base for a request under construction: it holds the url, the method, the extra headers and the
 * backoff, and builds an OkHttp Request on demand. TapHttpCall calls buildRequest once per
 * attempt, so building leaves the param's own state unchanged. Subclasses give the content bytes,
 * the log text and the content type.
 */
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpSign
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * T is the subclass itself, so addHeader and retryBackoff return the subclass for chaining; the
 * unchecked casts hold because each subclass names itself as T.
 */
abstract class AbsTapHttpParam<T : AbsTapHttpParam<T>>(
    http: TapHttp,
    private val url: String,
    val method: String,
) {
    protected val tapHttp = http

    protected val headerParams = mutableMapOf<String, String>()

    /**
     * With None, TapHttpRetry.SdkDefault makes a single attempt.
     */
    var backoffHandler: TapHttpBackoff = TapHttpBackoff.None()
        private set

    @Suppress("UNCHECKED_CAST")
    fun addHeader(key: String, value: String): T = apply { headerParams[key] = value } as T

    @Suppress("UNCHECKED_CAST")
    fun retryBackoff(backoff: TapHttpBackoff): T = apply { backoffHandler = backoff } as T

    fun buildUrlString(): String = tapHttp.resolveUrl(url)

    abstract fun buildRequest(): Request

    abstract fun getContentByteArray(): ByteArray

    abstract fun getTechnicalLogParam(): String

    /**
     * Builds the request as the form param does: copied headers, the sign handler's headers and
     * handle, the compressed body ([contentType] null: no body).
     */
    protected fun buildSignedRequest(contentType: String?): Request {
        // A copy, so the headers the sign handler adds don't pile up in headerParams across
        // attempts.
        val headers = headerParams.toMutableMap()
        // putAll runs after the copy, so an identity header replaces a caller's header of the same
        // name.
        headers.putAll(tapHttp.signHandler.getHeaders(tapHttp.moduleName, tapHttp.moduleVersion, method))
        val requestUrl = buildUrlString()
        val contentBytes = getContentByteArray()
        val compressContentBytes = tapHttp.compressHandler.handle(contentBytes)
        tapHttp.signHandler.handle(
            ITapHttpSign.HandleData(requestUrl, method, tapHttp.enableAuthorization, contentBytes, compressContentBytes, headers)
        )
        // OkHttp rejects a POST without a body, so POST subclasses pass a content type.
        val body = contentType?.let { RequestBody.create(MediaType.parse(it), compressContentBytes) }
        return Request.Builder().url(requestUrl).headers(Headers.of(headers)).method(method, body).build()
    }
}
