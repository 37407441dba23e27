/*
 * Posts the given device parameters to the device query endpoint and parses the reply into a
 * TapGid. Retries use exponential backoff, and the retry handler shares the request's backoff
 * handler, so both follow one schedule. When the reply carries a non-empty id, that id becomes the
 * current gid, is saved for the current region, and update callbacks are notified. Both success
 * and failure are reported as technical logs, and elapsed time is measured from
 * TapTapGidInner.startTime.
 */
package com.taptap.sdk.gid.internal

import com.taptap.sdk.gid.internal.bean.TapGid
import com.taptap.sdk.gid.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

internal suspend fun TapTapGidInner.queryGid(params: JSONObject) {
    val param = tapHttp.postJson(url = "device/v1/query")
        .addBody(params)
        .retryBackoff(backoff = TapHttpBackoff.Exponential())

    val call = TapHttpCall<TapGid>(
        request = param,
        parser = TapHttpParser.SdkDefaultParser<TapGid> { element: JsonElement? ->
            // Decode the response payload; decoding errors yield null
            var data: TapGid? = null
            // A missing element skips decoding, so the parser hands back null.
            if (element != null) {
                try {
                    data = TapJson.json.decodeFromJsonElement<TapGid>(element)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                }
            }
            data
        },
        retry = TapHttpRetry.SdkDefault(backoffHandler = param.backoffHandler)
    )

    val result = call.enqueueResult(600L)
    result.onSuccess { response ->
        TapLogger.logd(
            "TapTapGid",
            "queryGid onSuccess, response = ${response}, cost: ${System.currentTimeMillis() - startTime}ms"
        )

       // The id may be null or empty even when the request succeeds.
       val newGid = response.id
        TapOpenlogHelper.reportTechnicalLog(
            "http_successful",
            mapOf("data" to response.toString(), "id" to newGid)
        )

        // With no usable id, the success is still logged and reported, but the stored gid and
        // callbacks stay untouched.
        if (!newGid.isNullOrEmpty()) {
            // The gid is set in memory first, then persisted under regionType, and only then are
            // listeners notified.
            setCurrentGid(newGid)
            TapGidStorage.saveGidToSp(regionType, newGid)
            notifyUpdateCallbacks(2, newGid)
        }
        TapLogger.logd(
            "TapTapGid",
            "queryGid onSuccess, newGid = ${newGid}, cost: ${System.currentTimeMillis() - startTime}ms"
        )

    }.onFailure { responseError ->
        TapLogger.logd("TapTapGid", "queryGid onError, responseError = ${responseError}")

        // Only the message is sent, and a null message becomes the text "null" through toString.
        TapOpenlogHelper.reportTechnicalLog(
            "http_failure",
            mapOf("throwable" to responseError.message.toString())
        )
    }
}
