/*
 * Runs one param's request with OkHttp on the IO dispatcher, repeats it while the retry policy
 * gives a wait, and parses the last answer into a Result. A failure at any step, the timeout
 * included, becomes a failed Result and is logged with the method, URL and log text.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

class TapHttpCall<T>(
    private val request: AbsTapHttpParam<*>,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /**
     * Runs the request, tries it again as [retry] says, and parses the last answer. [timeoutSeconds]
     * bounds the whole call with its retries.
     */
    suspend fun enqueueResult(timeoutSeconds: Long): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            // The timeout is cooperative: it takes effect at the delays, and a blocking execute
            // runs on until OkHttp returns.
            withTimeout(timeoutSeconds * 1000) {
                var retries = 0
                var answer = execute()
                while (true) {
                    // With Exponential backoff and 503 answers, the waits are 500, 1000 and 2000
                    // ms; then retryWait(3) is null and the loop breaks after four attempts. A 2xx
                    // or 4xx answer breaks at once.
                    delay(retry.retryWait(retries++, answer.getOrNull()?.first) ?: break)
                    answer = execute()
                }
                // If the last attempt failed on the network, getOrThrow rethrows that failure.
                parser.parse(answer.getOrThrow().second)
            }
        }.onFailure {
            TapLogger.loge("TapHttp", "${request.method} ${request.buildUrlString()} ${request.getTechnicalLogParam()}", it)
        }
    }

    private fun execute() = runCatching {
        // use closes the response; a failed send is caught as a failed Result, so the retry policy
        // sees a null code.
        client.newCall(request.buildRequest()).execute().use { it.code() to it.body()!!.string() }
    }

    companion object {
        /**
         * One client, and so one connection pool, is shared by all calls.
         */
        private val client = OkHttpClient()
    }
}
