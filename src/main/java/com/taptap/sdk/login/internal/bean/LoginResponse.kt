/*
 * Describes the result of a login attempt: state, token, authorization code, error text, cancel
 * flag and server URI. It can be serialized, or rebuilt from an Android Bundle with the
 * companion's keys. Rebuilding needs the state entry to be present.
 */
package com.taptap.sdk.login.internal.bean

import android.os.Bundle
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class LoginResponse(
    @SerialName("state")
    val state: String = "",
    val token: AccessToken? = null,
    val code: String? = null,
    @SerialName("error_message")
    val errorMessage: String? = null,
    val cancel: Boolean = false,
    @SerialName("server_uri")
    val serverUri: String? = null,
) {

    companion object {

        const val RES_KEY_STATE = "com.taptap.sdk.response.state"

        const val RES_KEY_TOKEN = "com.taptap.sdk.response.token"

        const val RES_KEY_TOKEN_PARCELABLE = "com.taptap.sdk.response.token.parcel"

        const val RES_KEY_CODE = "com.taptap.sdk.response.code"

        const val RES_KEY_ERROR = "com.taptap.sdk.response.error"

        const val RES_KEY_CANCEL = "com.taptap.sdk.response.cancel"

        const val RES_KEY_SERVER_URI = "com.taptap.sdk.response.server_uri"

        /**
         * Returns null only when the state entry is missing; every other field may be absent and
         * then stays null or false.
         */
        fun parseFromBundle(data: Bundle): LoginResponse? {
            val state = data.getString(RES_KEY_STATE) ?: return null
            // Prefer the JSON form of the token, fall back to the parcelable one
            val token =
                data.getString(RES_KEY_TOKEN)?.let { tokenJson ->
                    var parsed: AccessToken? = null
                    // An empty JSON string skips decoding, so parsed stays null and the parcelable
                    // entry is used instead.
                    if (tokenJson.isNotEmpty()) {
                        try {
                            parsed = TapJson.json.decodeFromString<AccessToken>(tokenJson)
                        } catch (e: Exception) {
                            // Decoding failures are logged and swallowed, which also leads to the
                            // parcelable fallback.
                            TapLogger.loge("TapJson", throwable = e)
                        }
                    }
                    parsed
                }
                    ?: data.getParcelable(RES_KEY_TOKEN_PARCELABLE)

            // A missing cancel entry reads as false, matching the constructor default.
            return LoginResponse(
                state = state,
                token = token,
                code = data.getString(RES_KEY_CODE),
                errorMessage = data.getString(RES_KEY_ERROR),
                cancel = data.getBoolean(RES_KEY_CANCEL),
                serverUri = data.getString(RES_KEY_SERVER_URI)
            )
        }
    }


}
