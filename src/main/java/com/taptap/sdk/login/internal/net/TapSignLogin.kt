/*
 * Adds timestamp, nonce and signature headers to each request it handles, with the signature
 * computed by CodeUtil.hmac.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpSign
import com.taptap.sdk.login.internal.util.CodeUtil

/**
 * Signs the login hosts' requests: an HMAC-SHA256, keyed by the client token, over method, url,
 * timestamp, nonce and the body that is sent.
 */
internal class TapSignLogin : ITapHttpSign {
    override fun handle(data: ITapHttpSign.HandleData) {
        // Whole seconds; the same string goes into the header and into the signed text.
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = generateSessionId()
        data.headers["X-SDK-Timestamp"] = ts
        data.headers["X-SDK-Nonce"] = nonce
        // Signs method, url, ts and nonce, each followed by a newline, then the compressed body
        // bytes; StandInServer rebuilds this text to check X-SDK-Sign.
        data.headers["X-SDK-Sign"] = CodeUtil.hmac(
            "HmacSHA256", TapTapKit.sdkOptions.clientToken,
            "${data.method}\n${data.url}\n$ts\n$nonce\n".toByteArray() + data.compressContentBytes
        )
    }
}
