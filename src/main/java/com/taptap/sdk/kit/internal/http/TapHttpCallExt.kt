package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.call.TapHttpCall

/**
 * Runs the call, bounded by a minute, and hands a success to [onSuccess].
 */
suspend fun <T> TapHttpCall<T>.enqueueResult(onSuccess: (T) -> Unit): Result<T> = enqueueResult(60L).onSuccess(onSuccess)
