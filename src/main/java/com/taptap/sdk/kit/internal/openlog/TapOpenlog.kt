/*
 * Sends each reported event as one JSON POST to the region's log service without waiting: report
 * builds the event, and a coroutine on a scope shared by all instances runs the call and drops its
 * result. Only TapHttpCall's log records a failure.
 */
package com.taptap.sdk.kit.internal.openlog

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.enqueueResult
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends each event of one module to the log service.
 */
internal class TapOpenlog(private val module: String, private val version: String) : ITapOpenlog {

    /**
     * Lazy, so the region is read at the first report, after init; region 0 picks the first domain
     * and any other region the second.
     */
    private val http by lazy {
        TapHttp.newBuilder(module, version)
            .domain(if (TapTapKit.sdkOptions.region == 0) "openlog.tapapis.cn" else "openlog.tapapis.com")
            .build()
    }

    override fun reportBusinessLog(action: String, params: Map<String, String?>) = report("business", action, params)

    override fun reportTechnicalLog(action: String, params: Map<String, String?>) = report("technical", action, params)

    private fun report(type: String, action: String, params: Map<String, String?>) {
        val event = JSONObject()
            .put("type", type)
            .put("module", module)
            .put("version", version)
            .put("action", action)
            .put("params", JSONObject(params))
            .put("time", System.currentTimeMillis())
            .put("install_id", TapIdentifierUtil.installUUID)
        // The path has no scheme, so TapHttp.resolveUrl puts it under the chosen domain.
        val param = http.postJson("/openlog/v1/event").addBody(event)
        scope.launch {
            // The param's backoff is still None, so each event gets one attempt; the parser's
            // lambda returns Unit, which is never null, so any success envelope counts.
            TapHttpCall(param, TapHttpParser.SdkDefaultParser(null) { }, TapHttpRetry.SdkDefault(param.backoffHandler))
                .enqueueResult { }
        }
    }

    companion object {
        /**
         * SupervisorJob keeps the shared scope running after a failed report.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
