/*
 * Shared test setup: one StandInServer per test process, started lazily and with its url stored in
 * sdk.http.base. init gives each test a fresh SDK, and waitFor and event poll for results. Tests
 * call init before using the SDK, and any test that repoints sdk.http.base must set it back to
 * server.url.
 */
package com.taptap.sdk

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.login.internal.LoginManager
import org.json.JSONObject
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

/**
 * The SDK as a game starts it, against the stand-in services.
 */
object TestSdk {
    const val CLIENT_ID = "client-1"
    const val CLIENT_TOKEN = "token-1"

    /**
     * The server starts and the property is set only once, on first access.
     */
    val server by lazy { StandInServer("Ada", CLIENT_TOKEN).also { System.setProperty("sdk.http.base", it.url) } }

    /**
     * The SDK's init, afresh for each test (Robolectric gives each test a new application, and a
     * game starts the process anew).
     */
    fun init() {
        server.events.clear()
        resetLogin()
        // Stops the previous test's Koin context before TapTapSdk.init runs again in the same
        // process.
        stopKoin()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0))
    }

    /** Login as before its init. */
    fun resetLogin() =
        LoginManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)

    fun <T : Any> waitFor(what: () -> T?): T {
        // Up to 100 tries, 100 ms apart, so about ten seconds before the AssertionError.
        repeat(100) {
            what()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    /** The args of the first event of [module] with [action] at the log stand-in. */
    fun event(module: String, action: String): JSONObject = waitFor {
        server.events.find { it.getString("module") == module && it.getString("action") == action }?.getJSONObject("params")
    }
}
