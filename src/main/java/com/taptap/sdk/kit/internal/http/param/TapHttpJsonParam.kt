/*
 * A POST with a JSON body; until addBody is called, the body is an empty object.
 */
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import okhttp3.Request
import org.json.JSONObject

class TapHttpJsonParam internal constructor(http: TapHttp, url: String) :
    AbsTapHttpParam<TapHttpJsonParam>(http = http, url = url, method = "POST") {

    private var body = JSONObject()

    /**
     * Replaces the whole body rather than merging into it.
     */
    fun addBody(body: JSONObject) = apply { this.body = body }

    override fun buildRequest(): Request = buildSignedRequest("application/json")

    override fun getContentByteArray() = body.toString().toByteArray()

    /**
     * The full JSON goes into the error log that TapHttpCall writes.
     */
    override fun getTechnicalLogParam() = "json=$body"
}
