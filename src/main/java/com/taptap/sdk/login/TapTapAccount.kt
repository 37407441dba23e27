/*
 * The logged-in account; AccountManager stores it as JSON, token included.
 */
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class TapTapAccount(
    val accessToken: AccessToken,
    val openId: String,
    val unionId: String,
    val name: String,
    val avatar: String,
    val email: String?,
)
