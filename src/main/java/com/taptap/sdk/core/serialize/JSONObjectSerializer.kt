/*
 * Lets kotlinx.serialization read and write an org.json JSONObject by way of its text: serialize
 * prints it and parses that into a JsonObject, and deserialize does the reverse. The descriptor is
 * JsonObject's.
 */
package com.taptap.sdk.core.serialize

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

object JSONObjectSerializer : KSerializer<JSONObject> {
    override val descriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: JSONObject) =
        encoder.encodeSerializableValue(JsonObject.serializer(), Json.parseToJsonElement(value.toString()).jsonObject)

    override fun deserialize(decoder: Decoder) = JSONObject(decoder.decodeSerializableValue(JsonObject.serializer()).toString())
}
