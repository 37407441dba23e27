/*
 * Reports login lifecycle events (init, start, authorization-code success, cancel, fail, success)
 * as business logs. Most track methods build a string map that starts with func_name and, except
 * for init, session_id, then encode it to JSON with TapJson and send it under the single key
 * "args" through reportBizLog. If encoding throws, the error is logged and the literal "json
 * convert error" is sent instead. reportBizLog writes a local log line and forwards the event to
 * the openlog reporter obtained from the injected CoreService.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.CoreService
import kotlinx.serialization.encodeToString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object LoginTracker: KoinComponent {

    /**
     * Resolved through Koin on first use, so Koin must be set up before any track method runs.
     */
    private val coreServices: CoreService by inject()

    /**
     * Requested once, on the first report; if obtainOpenlog returns null, events are only written
     * to the local log.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        coreServices.obtainOpenlog(
            "TapLogin", "4.4.3"
        )
    }

    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        TapLogger.logi("TapLoginLog", "reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(action, paramMap)
    }

    internal fun trackInit() {
        val params = mutableMapOf("func_name" to "init")
        val paramsJson = try {
            TapJson.json.encodeToString<Map<String, String>>(params)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("init", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    internal fun trackStart(funcName: String, sessionId: String) {
        val params = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        val paramsJson = try {
            TapJson.json.encodeToString<Map<String, String>>(params)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("start", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    /**
     * Unlike the other events, the context string is sent as-is under "ctx", not wrapped in an
     * "args" JSON object.
     */
    internal fun trackAuthCode(ctxString: String) {
        reportBizLog("authorizationCodeSuccess", mapOf("ctx" to ctxString))
    }

    internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        // Caller params are merged after the base keys, so a caller key named func_name or
        // session_id replaces the value passed in.
        allParams.putAll(params)
        val paramsJson = try {
            TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("cancel", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    internal fun trackFail(funcName: String, sessionId: String, params: Map<String, String> = emptyMap(), errorCode: Int? = null, errorMessage: String? = null) {
        val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        allParams.putAll(params)
        // Error fields are added after caller params and override keys of the same name; for
        // example, errorCode 500 becomes "error_code":"500".
        if (errorCode != null) {
            allParams["error_code"] = errorCode.toString()
        }
        if (errorMessage != null) {
            allParams["error_msg"] = errorMessage
        }
        val paramsJson = try {
            TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("fail", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        allParams.putAll(params)
        val paramsJson = try {
            TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        reportBizLog("success", mapOf("args" to (paramsJson ?: "json convert error")))
    }
}
