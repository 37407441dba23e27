/*
 * A process-wide holder of the application context and the options that TapTapSdk.init sets.
 */
package com.taptap.sdk.kit.internal

import android.annotation.SuppressLint
import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

/**
 * What the SDK's init keeps for every module: the application context and the options.
 */
@SuppressLint("StaticFieldLeak")
object TapTapKit {
    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * A default that stays in place until init replaces it with the game's options.
     */
    var sdkOptions = TapTapSdkOptions(clientId = "", clientToken = "", region = 0)

    /**
     * The development environment, switched on by the system property `sdk.rnd=true`.
     */
    fun isRND(): Boolean = java.lang.Boolean.getBoolean("sdk.rnd")
}
