/*
 * Gives an install id that stays the same for the whole install.
 */
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

object TapIdentifierUtil {
    /**
     * Made once per install and kept in SharedPreferences.
     */
    val installUUID: String by lazy {
        // The first read loads the stored id, or makes and stores a new one; lazy runs this once
        // per process, and apply writes asynchronously.
        val sp = TapTapKit.context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        sp.getString("install_uuid", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("install_uuid", it).apply() }
    }
}
