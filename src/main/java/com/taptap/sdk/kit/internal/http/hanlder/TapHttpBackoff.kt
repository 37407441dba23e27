/*
 * Gives the wait before each retry, indexed from 0.
 */
package com.taptap.sdk.kit.internal.http.hanlder

sealed class TapHttpBackoff {
    /**
     * The wait in ms before retry [retry] (from 0); null: no more retries.
     */
    abstract fun waitMillis(retry: Int): Long?

    /** Three retries, after 0.5 s, 1 s and 2 s. */
    class Exponential : TapHttpBackoff() {
        // 500 shl retry doubles with each retry: 500, 1000 and 2000 ms for retries 0 to 2, then
        // null.
        override fun waitMillis(retry: Int) = if (retry < 3) 500L shl retry else null
    }

    class None : TapHttpBackoff() {
        /**
         * Never retries, so a call makes exactly one attempt.
         */
        override fun waitMillis(retry: Int): Long? = null
    }
}
