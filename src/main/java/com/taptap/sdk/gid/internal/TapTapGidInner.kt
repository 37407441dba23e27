/*
 * Holds the device's gid for the chosen region and drives its query. init records the region and
 * the start time, publishes any stored gid with type 1, and starts ThemisLite, whose callback
 * leads to startQueryGid. That builds the request params and runs queryGid on an IO scope. Readers
 * see gid through the volatile field and its changes through updateCallbacks.
 */
package com.taptap.sdk.gid.internal

import com.taptap.sdk.gid.internal.bean.TapThemisData
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.themis.lite.ThemisLite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal object TapTapGidInner {
    /**
     * SupervisorJob keeps the scope usable after one query fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var regionType = 0
        private set

    var startTime = 0L
        private set

    /**
     * Region 0 picks the first host and any other region the second, so this is meaningful only
     * after init.
     */
    val queryHost get() = if (regionType == 0) "gid.tapapis.cn" else "gid.tapapis.com"

    val tapHttp get() = TapHttpProvider()

    @Volatile
    var gid: String? = null
        private set

    /**
     * Called with the type (1: loaded at init, 2: from the service) and the gid.
     */
    val updateCallbacks = CopyOnWriteArrayList<(Int, String) -> Unit>()

    /**
     * Only sets the field; callers notify the callbacks themselves, as init does right after.
     */
    fun setCurrentGid(newGid: String) {
        gid = newGid
    }

    /**
     * A CopyOnWriteArrayList iterates over a snapshot, so callbacks that TapCoreService adds or
     * removes from other threads meanwhile don't disturb the loop.
     */
    fun notifyUpdateCallbacks(type: Int, gid: String) = updateCallbacks.forEach { it(type, gid) }

    /**
     * Loads the region's stored gid and starts the Themis service, whose data starts the query.
     */
    fun init(regionType: Int) {
        this.regionType = regionType
        startTime = System.currentTimeMillis()
        TapGidStorage.getGidFromSp(regionType)?.let {
            setCurrentGid(it)
            notifyUpdateCallbacks(1, it)
        }
        ThemisLite.start(TapTapKit.context, ThemisLiteCallbackImpl())
    }

    fun startQueryGid(themisData: TapThemisData?) {
        // org.json's put drops the key when the value is null, so a query made while no gid is
        // known sends no gid field.
        val params = JSONObject()
            .put("client_id", TapTapKit.sdkOptions.clientId)
            .put("install_id", TapIdentifierUtil.installUUID)
            .put("gid", gid)
        // The Themis data is encoded with TapJson and parsed back, so it nests as a JSON object
        // rather than as a string.
        themisData?.let { params.put("themis_data", JSONObject(TapJson.json.encodeToString(TapThemisData.serializer(), it))) }
        scope.launch { queryGid(params) }
    }
}
