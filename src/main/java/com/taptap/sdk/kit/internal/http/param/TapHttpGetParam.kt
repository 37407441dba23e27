/*
 * A GET request: no body, an empty content array for the sign handler, and no log text.
 */
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import okhttp3.Request

class TapHttpGetParam internal constructor(http: TapHttp, url: String) :
    AbsTapHttpParam<TapHttpGetParam>(http = http, url = url, method = "GET") {

    override fun buildRequest(): Request = buildSignedRequest(null)

    override fun getContentByteArray() = ByteArray(0)

    override fun getTechnicalLogParam() = ""
}
