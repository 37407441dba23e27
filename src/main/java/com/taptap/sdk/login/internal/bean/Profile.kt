/*
 * Decoded account profile: JSON openid and unionid fill openId and unionId, absent fields become
 * empty strings, and email becomes null.
 */
package com.taptap.sdk.login.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Profile(
    @SerialName("openid")
    val openId: String = "",
    @SerialName("unionid")
    val unionId: String = "",
    val name: String = "",
    val avatar: String = "",
    val email: String? = null,
)
