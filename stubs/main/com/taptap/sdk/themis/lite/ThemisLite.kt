// Stand-in for the Themis device service (outside native code): on start it reads the device's
// data off the main thread and hands it, with the OAID, to the callback.
package com.taptap.sdk.themis.lite

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.device.oaid.OaidService
import org.json.JSONObject
import kotlin.concurrent.thread

interface ThemisLiteCallback {
    fun getThemisOAID(oaid: String?)

    fun getThemisOneIDData(oneIDData: String?)
}

object ThemisLite {
    fun start(context: Context, callback: ThemisLiteCallback) {
        thread {
            val oaid = OaidService.getOAID(context, null)
            callback.getThemisOAID(oaid)
            val data = JSONObject()
                .put("brand", Build.BRAND)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("android_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                .put("oaid", oaid)
            callback.getThemisOneIDData(data.toString())
        }
    }
}
