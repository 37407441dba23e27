package com.taptap.sdk.login

import android.app.Activity
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.taptap.sdk.TestSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.web.WebLoginFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class LoginTest {
    /**
     * Read through TestSdk each time; there is one server for the whole process.
     */
    private val server get() = TestSdk.server
    private lateinit var host: Activity
    private val scopes = arrayOf("public_profile")

    @Before
    fun setUp() {
        TestSdk.init()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private class Callback<T> : TapTapCallback<T> {
        /**
         * Keeps whichever outcome arrives first: the result, the failure message, or the string
         * cancel.
         */
        private val result = CompletableFuture<Any>()

        override fun onSuccess(result: T) {
            this.result.complete(result)
        }

        override fun onFail(exception: TapTapException) {
            result.complete(exception.message)
        }

        override fun onCancel() {
            result.complete("cancel")
        }

        /**
         * Waits at most ten seconds, then throws TimeoutException.
         */
        fun get(): Any = result.get(10, TimeUnit.SECONDS)
    }

    /** The login Activity that the last login call started. */
    private fun loginActivity(): Activity =
        Robolectric.buildActivity(LoginActivityImpl::class.java, shadowOf(host).nextStartedActivity).setup().get()

    private fun Activity.webView(): WebView = findViewById(R.id.webview)

    /**
     * lastLoadedUrl is the last url given to loadUrl, which right after start is the authorize
     * url.
     */
    private fun WebView.url(): Uri = Uri.parse(shadowOf(this).lastLoadedUrl)

    /**
     * Calls the client as the WebView would on navigation, which is how the login receives a
     * redirect.
     */
    private fun WebView.redirect(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

    /** Signs in on the stand-in's page and hands its redirect to the WebView's client. */
    private fun signIn() = loginActivity().webView().run { redirect(server.follow(url().toString())) }

    @Test
    fun loginWithScopes() {
        val callback = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, callback)
        // nextStartedActivity removes the Intent it returns, so loginActivity is called once per
        // login.
        val webView = loginActivity().webView()
        // The exact names and order of the authorize url's query parameters.
        assertEquals(
            "client_id redirect_uri response_type session_id version platform scope state code_challenge extra code_challenge_method info",
            webView.url().queryParameterNames.joinToString(" ")
        )
        assertEquals("S256", webView.url().getQueryParameter("code_challenge_method"))
        webView.redirect(server.follow(webView.url().toString()))

        val account = callback.get() as TapTapAccount
        assertEquals("Ada Ada@example.com", "${account.name} ${account.email}")
        assertEquals(account, TapTapLogin.getCurrentTapAccount())
        // The toast is posted to the main looper, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Logged in as Ada", ShadowToast.getTextOfLatestToast())
        // event waits for a start event and fails if none arrives.
        TestSdk.event("TapLogin", "start")
        assertTrue(TestSdk.event("TapLogin", "authorizationCodeSuccess").getString("ctx").contains("tapsdk_client_id"))
        assertTrue(TestSdk.event("TapLogin", "success").getString("args").contains("\"login_type\":\"embedded_web\""))
    }

    @Test
    fun authWithScopes() {
        val callback = Callback<AccessToken>()
        TapTapLogin.authWithScope(host, arrayOf("basic_info"), false, callback)
        signIn()
        // The granted scopes are the ones this call asked for.
        assertEquals(setOf("basic_info"), (callback.get() as AccessToken).scopes)
        // Auth alone leaves no current account.
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun closeBackAndRefusalCancel() {
        val close = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, close)
        // Close, back and access_denied each end the login as a cancel, which frees it for the
        // next one.
        loginActivity().findViewById<View>(R.id.close).performClick()
        assertEquals("cancel", close.get())

        val back = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, back)
        loginActivity().onBackPressed()
        assertEquals("cancel", back.get())

        val denied = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, denied)
        // access_denied with the request's own state counts as cancel, not as failure.
        loginActivity().webView().run { redirect("tapoauth://authorize?state=${url().getQueryParameter("state")}&error=access_denied") }
        assertEquals("cancel", denied.get())
        TestSdk.event("TapLogin", "cancel")
    }

    @Test
    fun failures() {
        val running = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, running)
        val second = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, second)
        // A second login while one runs fails at once; the back press below ends the first.
        assertEquals("Another login request is in progress", second.get())
        assertTrue(TestSdk.event("TapLogin", "fail").getString("args").contains("\"error_msg\":\"Another login request is in progress\""))
        loginActivity().onBackPressed()
        val empty = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, emptyArray(), empty)
        assertEquals("Scope cannot be empty", empty.get())

        // Starts a login, hands the WebView the redirect built from its page url, and returns the
        // outcome.
        fun failure(redirect: (WebView) -> String): Any {
            val callback = Callback<TapTapAccount>()
            TapTapLogin.loginWithScope(host, scopes, callback)
            loginActivity().webView().run { redirect(redirect(this)) }
            return callback.get()
        }
        // An error in the redirect fails with that error text as the message.
        assertEquals("server_error", failure { "tapoauth://authorize?state=${it.url().getQueryParameter("state")}&error=server_error" })
        // A state that differs from the request's fails with the general message.
        assertEquals("Fail to login", failure { server.follow(it.url().toString()).replace(Regex("state=[^&]+"), "state=other") })
        // The token call fails on a network thread, which frees the login after the callback: last.
        assertEquals("Fail to login", failure { server.follow(it.url().toString()).replace(Regex("code=[^&]+"), "code=forged") })

        // With login set back to before its init, reading the account throws.
        TestSdk.resetLogin()
        assertThrows(TapTapException::class.java) { TapTapLogin.getCurrentTapAccount() }
    }

    @Test
    fun accountIsStoredRefreshedAndCleared() {
        val callback = Callback<TapTapAccount>()
        TapTapLogin.loginWithScope(host, scopes, callback)
        signIn()
        val account = callback.get() as TapTapAccount

        // A new init returns the stored account at once, then refreshes its token in the
        // background.
        TestSdk.init()
        assertEquals(account.openId, TapTapLogin.getCurrentTapAccount()?.openId)
        // Waits until the token changes; every other field must stay the same.
        val refreshed = TestSdk.waitFor { TapTapLogin.getCurrentTapAccount()?.takeIf { it.accessToken != account.accessToken } }
        assertEquals(account.copy(accessToken = refreshed.accessToken), refreshed)
        TapTapLogin.logout()
        assertNull(TapTapLogin.getCurrentTapAccount())

        // A kid the server never issued makes the refresh fail, and the account must become null
        // after init.
        AccountManager.account = account.copy(accessToken = account.accessToken.copy(kid = "unknown"))
        TestSdk.init()
        TestSdk.waitFor { true.takeIf { TapTapLogin.getCurrentTapAccount() == null } }
    }

    @Test
    fun loginPageBridge() {
        // The true argument shows up as extra {"preapproved":1} in the url.
        TapTapLogin.loginWithScope(host, scopes, true, Callback())
        val activity = loginActivity()
        val webView = activity.webView()
        assertEquals("{\"preapproved\":1}", webView.url().getQueryParameter("extra"))
        // The page's JavaScript bridge, registered under the name urlResource.
        val api = shadowOf(webView).getJavascriptInterface("urlResource") as WebLoginFragment.UrlResource
        // The SDK info carries the client id as a query parameter.
        assertTrue(api.TapTapAPI("getSDKInfo", null)!!.contains("client_id=${TestSdk.CLIENT_ID}&"))
        assertEquals(
            webView.url().getQueryParameter("session_id"),
            JSONObject(api.TapTapAPI("getTrackInfo", null)!!).getString("session_id")
        )
        assertEquals(Build.MODEL, JSONObject(api.TapTapAPI("tapEnv", null)!!).getString("MODEL"))
        // On the login page, openBrowser starts an Activity with the link as data once the main
        // looper runs.
        api.TapTapAPI("openBrowser", "https://example.com/help")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.com/help", shadowOf(activity).nextStartedActivity.dataString)
        // Only the login page opens links, and only web links.
        api.TapTapAPI("openBrowser", "market://details?id=com.example.game")
        // After another page loads, the https link is refused as well, so no Activity starts.
        webView.loadUrl("https://example.com/")
        api.TapTapAPI("openBrowser", "https://example.com/help")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // A download starts an Activity with the file url even from the other page.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/a.apk", "", "", "", 0)
        assertEquals("https://example.com/a.apk", shadowOf(activity).nextStartedActivity.dataString)

        val container = activity.findViewById<View>(R.id.container)
        // -1 is MATCH_PARENT: full width in portrait and full height after the landscape change.
        assertEquals(-1, container.layoutParams.width)
        activity.fragmentManager.fragments[0].onConfigurationChanged(
            Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        )
        assertEquals(-1, container.layoutParams.height)

        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // After the page finishes and a second of looper time passes, the bar reaches 1000 and is
        // hidden.
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("1000 ${View.GONE}", "${progress.progress} ${progress.visibility}")
        // Closes the login Activity, which ends this login.
        activity.findViewById<View>(R.id.close).performClick()
    }

    @Test
    fun responseFromBundle() {
        // scope holds space-separated scope names.
        val token = AccessToken(kid = "k", macKey = "m", scope = "a b")
        val json = Bundle().apply {
            putString(LoginResponse.RES_KEY_STATE, "s")
            putString(LoginResponse.RES_KEY_TOKEN, TapJson.json.encodeToString(AccessToken.serializer(), token))
            putString(LoginResponse.RES_KEY_CODE, "c")
        }
        // The token given as JSON text under RES_KEY_TOKEN is decoded.
        assertEquals(LoginResponse("s", token, "c"), LoginResponse.parseFromBundle(json))
        val parcel = Bundle().apply {
            putString(LoginResponse.RES_KEY_STATE, "s")
            putString(LoginResponse.RES_KEY_TOKEN, "not json")
            // When the token text is not JSON, the Parcelable under RES_KEY_TOKEN_PARCELABLE is
            // used.
            putParcelable(LoginResponse.RES_KEY_TOKEN_PARCELABLE, token)
        }
        assertEquals(token, LoginResponse.parseFromBundle(parcel)?.token)
        // An empty Bundle gives null.
        assertNull(LoginResponse.parseFromBundle(Bundle()))
    }
}
