/*
 * Forwards to android.util.Log only while sdkOptions.enableLog is true; the flag is read on every
 * call, so replacing the options takes effect at once.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * Android's log, written only when the options enable it.
 */
object TapLogger {
    private val enabled get() = TapTapKit.sdkOptions.enableLog

    fun logd(tag: String, msg: Any?) {
        if (enabled) Log.d(tag, msg.toString())
    }

    fun logi(tag: String, msg: Any?) {
        if (enabled) Log.i(tag, msg.toString())
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        if (enabled) Log.e(tag, msg, throwable)
    }

    fun loge(tag: String, exception: Throwable) = loge(tag, throwable = exception)
}
