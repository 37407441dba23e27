/*
 * Errors of the HTTP layer; ServerError carries the error body of a failed envelope, and its
 * message is that body's error field.
 */
package com.taptap.sdk.kit.internal.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

open class TapHttpException(message: String?) : Exception(message) {
    /** The error that the server's envelope carries. */
    class ServerError(val error: ErrorBody) : TapHttpException(error.error)

    /**
     * Both fields default to empty, so a partial error body still decodes.
     */
    @Serializable
    data class ErrorBody(
        val error: String = "",
        @SerialName("error_description")
        val errorDescription: String = "",
    )
}
