/*
 * Login crypto helpers: MAC-token Authorization headers, PKCE S256 challenges, unpadded base64url,
 * and base64 HMACs. getAuthorization builds on hmac, and getCodeChallenge builds on base64Url.
 */
package com.taptap.sdk.login.internal.util

import android.util.Base64
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object CodeUtil {
    /**
     * The MAC token's Authorization header: HMAC-SHA1, keyed by [macKey], over ts, nonce, method,
     * path with query, host and port.
     */
    fun getAuthorization(url: String, method: String, kid: String, macKey: String): String {
        val target = URL(url)
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = generateSessionId()
        val port = if (target.port == -1) target.defaultPort else target.port
        val text = listOf(ts, nonce, method, target.file, target.host, port, "").joinToString("\n", postfix = "\n")
        val mac = hmac("HmacSHA1", macKey, text.toByteArray())
        return "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
    }

    /** S256: base64url of the verifier's SHA-256, without padding. */
    fun getCodeChallenge(codeVerifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))

    /**
     * NO_WRAP keeps the output on one line, as URL parameters and headers need.
     */
    fun base64Url(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * A new Mac is made on every call, so callers share no Mac state; the key is the UTF-8 bytes
     * of the string.
     */
    fun hmac(algorithm: String, key: String, content: ByteArray): String = Mac.getInstance(algorithm).run {
        init(SecretKeySpec(key.toByteArray(), algorithm))
        Base64.encodeToString(doFinal(content), Base64.NO_WRAP)
    }
}
