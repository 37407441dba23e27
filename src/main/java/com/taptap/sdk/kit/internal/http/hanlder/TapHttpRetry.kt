/*
 * Decides whether to wait before another attempt, and for how long.
 */
package com.taptap.sdk.kit.internal.http.hanlder

sealed class TapHttpRetry {
    /**
     * The wait in ms before retry [retry] (from 0) of an attempt that got the HTTP [code] (null: a
     * network failure); null: no retry.
     */
    abstract fun retryWait(retry: Int, code: Int?): Long?

    /** Network failures and 5xx answers are tried again after the backoff's waits. */
    class SdkDefault(private val backoffHandler: TapHttpBackoff) : TapHttpRetry() {
        // A 404 gives null and ends the loop; a null code or a 503 takes the backoff's wait for
        // that retry index.
        override fun retryWait(retry: Int, code: Int?) =
            if (code == null || code >= 500) backoffHandler.waitMillis(retry) else null
    }
}
