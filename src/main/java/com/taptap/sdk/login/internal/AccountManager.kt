/*
 * Holds the account in memory and writes every change through to SharedPreferences.
 */
package com.taptap.sdk.login.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapAccount

/**
 * The logged-in account, kept as JSON in SharedPreferences.
 */
internal object AccountManager {
    private const val KEY_ACCOUNT = "account"

    private val sp get() = TapTapKit.context.getSharedPreferences("tap_login", Context.MODE_PRIVATE)

    /**
     * Volatile, so a change made on one thread is seen on others; putString with null removes the
     * key, so clearing the account also clears it on disk.
     */
    @Volatile
    var account: TapTapAccount? = null
        set(value) {
            field = value
            sp.edit().putString(KEY_ACCOUNT, value?.let { TapJson.json.encodeToString(TapTapAccount.serializer(), it) }).apply()
        }

    fun init() {
        // Corrupt stored JSON makes decodeFromString throw; a successful read is written back
        // unchanged through the setter.
        account = sp.getString(KEY_ACCOUNT, null)?.let { TapJson.json.decodeFromString(TapTapAccount.serializer(), it) }
    }

    fun clearCache() {
        account = null
    }
}
