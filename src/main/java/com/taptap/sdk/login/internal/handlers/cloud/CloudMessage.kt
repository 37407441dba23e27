/*
 * Generic serializable envelope carrying a message type, an id and an optional typed payload.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any of these keys still decodes.
 */
@Serializable
data class CloudMessage<T>(
    val type: String = "",
    @SerialName("message_id")
    val messageId: String = "",
    val data: T? = null, // 实际消息内容
)
