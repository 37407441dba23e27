/*
 * Describes one module's HTTP client for one domain and makes the param objects that TapHttpCall
 * sends. Each param reads the module name and version, the sign and compress handlers and
 * enableAuthorization back when it builds its request, and calls resolveUrl to make its url a full
 * one. A TapHttp is made only through newBuilder.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpCompress
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpSign
import com.taptap.sdk.kit.internal.http.param.TapHttpFormParam
import com.taptap.sdk.kit.internal.http.param.TapHttpGetParam
import com.taptap.sdk.kit.internal.http.param.TapHttpJsonParam
import com.taptap.sdk.kit.internal.http.param.TapHttpProtobufParam
import okhttp3.HttpUrl

/**
 * One module's client for one domain: it makes the request params.
 */
class TapHttp private constructor(
    val moduleName: String,
    val moduleVersion: String,
    private val domain: String,
    val signHandler: ITapHttpSign,
) {
    /** Sends the bytes as they are. */
    val compressHandler = ITapHttpCompress { it }

    /**
     * Always false; it reaches the sign handler through HandleData.
     */
    val enableAuthorization = false

    fun get(url: String) = TapHttpGetParam(this, url)

    fun postJson(url: String) = TapHttpJsonParam(this, url)

    fun postForm(url: String, form: Map<String, String>) = TapHttpFormParam(this, url, form)

    fun postProtobuf(url: String, protobufByteArray: () -> ByteArray) = TapHttpProtobufParam(this, url, protobufByteArray)

    /**
     * A full URL as given, a path (with or without its leading slash) against https://domain. The
     * system property `sdk.http.base`, when set, replaces scheme, host and port.
     */
    internal fun resolveUrl(url: String): String {
        // HttpUrl.parse gives null for text without a scheme, so a path such as /v1/x becomes
        // https with the domain as host and /v1/x as path.
        val full = HttpUrl.parse(url) ?: HttpUrl.get("https://$domain/${url.removePrefix("/")}")
        // HttpUrl.get throws on a malformed property value; with no property set, the resolved URL
        // is returned as it is.
        val base = System.getProperty("sdk.http.base")?.let { HttpUrl.get(it) } ?: return full.toString()
        // Only scheme, host and port change; path and query stay, so the other server receives the
        // same paths.
        return full.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString()
    }

    class Builder internal constructor(private val tapIdentifier: String, private val tapVersionName: String) {
        private var domain = ""
        /**
         * Uses the interface's defaults: the identity headers, and a handle that adds nothing.
         */
        private var signHandler: ITapHttpSign = object : ITapHttpSign {}

        fun domain(domain: String) = apply { this.domain = domain }

        fun signHandler(signHandler: ITapHttpSign) = apply { this.signHandler = signHandler }

        fun build() = TapHttp(tapIdentifier, tapVersionName, domain, signHandler)
    }

    companion object {
        fun newBuilder(tapIdentifier: String, tapVersionName: String) = Builder(tapIdentifier, tapVersionName)
    }
}
