/*
 * Holds the SDK's setup values in a serializable data class: client ID, client token and region
 * are required and fixed, while the other settings have defaults and can be changed after
 * construction.
 */
package com.taptap.sdk.core

import androidx.annotation.Keep
import com.taptap.sdk.core.serialize.JSONObjectSerializer
import kotlinx.serialization.Serializable
import org.json.JSONObject
import kotlin.jvm.JvmOverloads

/**
 * Java callers get constructor overloads that leave out trailing defaulted arguments, and
 * properties, being a JSONObject, goes through JSONObjectSerializer during serialization.
 */
@Serializable
@Keep
data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    var channel: String?  = null,
    var gameVersion: String? = null,
    var autoIAPEventEnabled: Boolean = false,
    var overrideBuiltInParameters: Boolean = false,
    @Serializable(with = JSONObjectSerializer::class)
    var properties: JSONObject? = null,
    var oaidCert: String? = null,
    var enableLog: Boolean = false,
    var preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO
) : TapTapSdkBaseOptions
