/*
 * Receives Themis callbacks. The OAID is only logged, while the one-ID payload is decoded into
 * TapThemisData and passed to TapTapGidInner.startQueryGid. A null payload ends the callback
 * without starting any query.
 */
package com.taptap.sdk.gid.internal

import com.taptap.sdk.gid.internal.bean.TapThemisData
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.themis.lite.ThemisLiteCallback
import kotlinx.serialization.decodeFromString

internal class ThemisLiteCallbackImpl : ThemisLiteCallback {
    override fun getThemisOAID(oaid: String?) {
        TapLogger.logd("TapTapGid", "ThemisRemote getThemisOAID: $oaid")
    }

    override fun getThemisOneIDData(oneIDData: String?) {
        // The cost figure is only meaningful if TapTapGidInner.startTime was set before this
        // callback fires.
        TapLogger.logd(
            "TapTapGid",
            "ThemisRemote getThemisOneIDData: $oneIDData, cost: ${System.currentTimeMillis() - TapTapGidInner.startTime}ms"
        )

        if (oneIDData == null) {
            return
        }
        // An empty or undecodable payload still starts the query, without Themis data
        var themisData: TapThemisData? = null
        if (oneIDData.isNotEmpty()) {
            try {
                themisData = TapJson.json.decodeFromString<TapThemisData>(oneIDData)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        // Receives null when the payload was empty or failed to decode.
        TapTapGidInner.startQueryGid(themisData)
    }

}
