/*
 * Keeps one gid per region in private SharedPreferences, under a key ending in the region, such as
 * gid_1 for region 1.
 */
package com.taptap.sdk.gid.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

internal object TapGidStorage {
    /**
     * Fetched on each use from TapTapKit.context, which init must have set.
     */
    private val sp get() = TapTapKit.context.getSharedPreferences("tap_gid", Context.MODE_PRIVATE)

    fun saveGidToSp(region: Int, gid: String) = sp.edit().putString("gid_$region", gid).apply()

    fun getGidFromSp(region: Int): String? = sp.getString("gid_$region", null)
}
