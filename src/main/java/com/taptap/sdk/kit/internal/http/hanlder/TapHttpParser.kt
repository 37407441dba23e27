/*
 * Turns a response body into a value or throws; TapHttpCall runs it on the last answer, and a
 * throw becomes its failed Result.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed class TapHttpParser<T> {
    abstract fun parse(body: String): T

    /**
     * Reads the service envelope `{"success":bool,"data":...}`. On success `data` is decoded by
     * [serializer] when one is given, else by [parseData]; a null result is a failure. Otherwise
     * `data` is the server's error.
     */
    class SdkDefaultParser<T>(
        private val serializer: DeserializationStrategy<T>? = null,
        private val parseData: (JsonElement?) -> T?,
    ) : TapHttpParser<T>() {
        override fun parse(body: String): T {
            // Throws on text that is not JSON, or on JSON that is not an object.
            val envelope = TapJson.json.parseToJsonElement(body).jsonObject
            val data = envelope["data"]
            // A missing or non-boolean success counts as false.
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull != true) {
                // With data null, ErrorBody decodes from an empty object and both fields are
                // empty; success false with data {"error":"x"} throws a ServerError whose message
                // is x.
                throw TapHttpException.ServerError(
                    TapJson.json.decodeFromJsonElement(TapHttpException.ErrorBody.serializer(), data ?: JsonObject(emptyMap()))
                )
            }
            // When a serializer is given but data is null, parseData(null) decides the result.
            val result = if (serializer != null && data != null) TapJson.json.decodeFromJsonElement(serializer, data) else parseData(data)
            return result ?: throw TapHttpException("No data in $body")
        }
    }
}
