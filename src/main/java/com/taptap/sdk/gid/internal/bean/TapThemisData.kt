package com.taptap.sdk.gid.internal.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device's data as the Themis service reports it; the gid query sends it on.
 */
@Serializable
data class TapThemisData(
    val brand: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    @SerialName("os_version")
    val osVersion: String? = null,
    @SerialName("android_id")
    val androidId: String? = null,
    val oaid: String? = null,
)
