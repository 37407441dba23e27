/*
 * Runs a browser-style OAuth authorization inside a WebView. onViewCreated takes the LoginRequest
 * from the arguments or the saved state, then builds an authorize URL carrying a PKCE code
 * challenge, scopes, state and device details, seeds a cookie, and loads the page with an X-SDK-UA
 * header. The WebViewClient catches any navigation to the tapoauth scheme, turns its state, code
 * and error parameters into a LoginResponse for LoginManager, and finishes the activity; the close
 * button reports a cancel instead. Two chained animators move the progress bar toward 800 of 1000
 * while loading, and onPageFinished fills it and hides it. A JavaScript bridge lets the page read
 * SDK and device data and ask for external links, while updateLayout resizes the card on creation
 * and on every orientation change.
 */
package com.taptap.sdk.login.internal.handlers.web

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Fragment
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.login.R
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.util.CodeUtil

import java.io.IOException

import kotlin.math.max

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject

internal class WebLoginFragment : Fragment(), ValueAnimator.AnimatorUpdateListener {

    /**
     * Set once in onViewCreated and read by the URL builder, the redirect handler, the close
     * button and the JavaScript bridge, each of which accepts null.
     */
    private var request: LoginRequest? = null
    /**
     * The progress animation currently running; starting or ending cancels the previous one so two
     * animators never write to the bar at once.
     */
    private var animation: AnimatorSet? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view == null) {
            return
        }

        // Arguments win over saved state; if neither holds a request the method returns before any
        // listener, WebView setup or load, leaving an inert view.
        request = (arguments.getParcelable<LoginRequest>("request")
            ?: savedInstanceState?.getParcelable<LoginRequest>("request")) ?: return

        updateLayout(view, resources.configuration)
        view.findViewById<View>(R.id.close).setOnClickListener {
            LoginManager.notifyCancel(request)
            activity.finish()
        }

        initWebView(view)

        val url = Uri.parse(getWebUrl()).buildUpon().apply {
            appendQueryParameter("client_id", LoginManager.clientId)
            appendQueryParameter("redirect_uri", "tapoauth://authorize")
            appendQueryParameter("response_type", "code")
            // trackInfo must be a JSON object string containing session_id; JSONObject and
            // getString throw otherwise, and that exception leaves onViewCreated.
            val session = request?.trackInfo?.let {
                JSONObject(it).getString("session_id")
            }
            if (session != null) {
                appendQueryParameter("session_id", session)
            }
            appendQueryParameter("version", "4.4.3")
            appendQueryParameter("platform", "android")

            request?.let {
                appendQueryParameter("scope", it.scopes.joinToString(","))
                appendQueryParameter("state", it.state)
                // Only the derived challenge goes into the URL; the codeVerifier itself is never
                // appended.
                appendQueryParameter("code_challenge", CodeUtil.getCodeChallenge(it.codeVerifier))
                // With preApproved true this encodes to {"preapproved":1}, otherwise
                // {"preapproved":0}.
                appendQueryParameter(
                    "extra",
                    Json.encodeToString(hashMapOf("preapproved" to if (it.preApproved) 1 else 0))
                )
                appendQueryParameter("code_challenge_method", it.codeChallengeMethod)
            }

            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
            // device_id holds manufacturer and model joined by a space, for example "Acme X1", not
            // a hardware identifier.
            appendQueryParameter("info", Json.encodeToString(hashMapOf("device_id" to deviceInfo)))

            request?.phoneVerifyToken?.let {
                appendQueryParameter("x_phone_verify_token", it)
            }

            request?.preferredLoginType?.let {
                appendQueryParameter("x_login_type", it)
            }
        }.build().toString()

        // If request.info is null, the header map holds a null value under X-SDK-UA.
        val headers = hashMapOf("X-SDK-UA" to request?.info)

        // Runs before loadUrl so the cookie store is already prepared when the first request goes
        // out.
        syncCookie()

        view.findViewById<WebView>(R.id.webview)
            .loadUrl(url, headers)

        // Started after the load is issued; if the page finishes first, endLoadingAnimation
        // cancels this set and finishes from wherever the bar stands.
        startLoadingAnimation()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // view is null once the fragment's view is destroyed, and then updates are dropped. The
        // cast holds because every animator here is built with ofInt.
        view?.findViewById<ProgressBar>(R.id.progress)?.let {
            it.progress = animation.animatedValue as Int
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_webview_login, container, false)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.let {
            updateLayout(it, newConfig)
        }
    }

    private fun updateLayout(view: View, newConfig: Configuration) {
        val metrics = DeviceUtils.getDeviceSize(activity)
        // Both orientations size from the longer screen side. With a 2400-pixel long side,
        // landscape width is 1440 pixels plus 84dp and portrait height is 1920 pixels plus 38dp.
        val maxWidth = max(metrics[0], metrics[1])
        if (maxWidth <= 0) {
            return
        }

        view.findViewById<ProgressBar>(R.id.progress)?.let {
            // Sets a 0 to 1000 scale; the animator targets 200, 800 and 1000 are fractions of this
            // maximum.
            it.max = 1000
        }

        // Orientations other than landscape and portrait leave the current layout parameters
        // untouched.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                view.findViewById<View>(R.id.container)?.let {
                    it.layoutParams = it.layoutParams.apply {
                        width = (0.6 * maxWidth).toInt() + getDip(84f)
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }

                view.findViewById<View>(R.id.web_container)?.let {
                    it.layoutParams = (it.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        val margin = getDip(16f)
                        val horizontalMargin = getDip(42f)
                        topMargin = margin
                        bottomMargin = margin
                        leftMargin = horizontalMargin
                        rightMargin = horizontalMargin
                    }
                    // Clips the web content to this container's outline.
                    it.clipToOutline = true
                }

                view.findViewById<View>(R.id.close)?.let {
                    it.layoutParams = (it.layoutParams as? FrameLayout.LayoutParams)?.apply {
                        gravity = Gravity.START or Gravity.TOP
                        setMargins(getDip(4f), getDip(16f), 0, 0)
                    }
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                view.findViewById<View>(R.id.container)?.let {
                    it.layoutParams = it.layoutParams.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = (0.8 * maxWidth).toInt() + getDip(38f)
                    }
                }

                view.findViewById<View>(R.id.web_container)?.let {
                    it.layoutParams = (it.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        val horizontalMargin = getDip(20f)
                        topMargin = getDip(38f)
                        bottomMargin = horizontalMargin
                        leftMargin = horizontalMargin
                        rightMargin = horizontalMargin
                    }
                    it.clipToOutline = true
                }

                view.findViewById<View>(R.id.close)?.let {
                    it.layoutParams = (it.layoutParams as? FrameLayout.LayoutParams)?.apply {
                        gravity = Gravity.END or Gravity.TOP
                        setMargins(0, 0, getDip(20f), 0)
                    }
                }
            }
        }
    }

    private fun getWebUrl(): String {
        // Picks one of four endpoints: isRND selects the test pair, and regionType 0 selects the
        // first URL of a pair, any other value the second. The chosen URL's host also gates
        // openBrowser.
        return if (TapTapKit.isRND()) {
            if (LoginManager.regionType == 0) {
                "https://accounts-beta.devhost-cn.example/authorize"
            } else {
                "https://accounts-io-beta.devhost.example/authorize"
            }
        } else {
            if (LoginManager.regionType == 0) {
                "https://accounts.taptap.cn/authorize"
            } else {
                "https://www.taptapauth.com/authorize"
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(view: View) {
        view.findViewById<WebView>(R.id.webview)?.let { webview ->
            // 静态资源需要跳转到浏览器进行下载
            webview.setDownloadListener { url, _, _, _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // 未找到可以处理该URI的应用
                }
            }

            webview.webViewClient = object : WebViewClient() {
                override fun onPageFinished(webView: WebView?, url: String?) {
                    super.onPageFinished(webView, url)
                    endLoadingAnimation()
                }

                // Returning true keeps the WebView from navigating to the custom scheme; every
                // other URL returns false and loads normally.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (!url.isNullOrEmpty()
                        && "tapoauth".equals(Uri.parse(url).scheme, ignoreCase = true)
                    ) {
                        with(Uri.parse(url)) {
                            // A missing state becomes an empty string, while code and error may be
                            // null; the full redirect URL is passed along too.
                            LoginManager.handleLoginResponse(
                                activity, request,
                                LoginResponse(
                                    getQueryParameter(QUERY_KEY_STATE) ?: "",
                                    null,
                                    getQueryParameter(QUERY_KEY_CODE),
                                    getQueryParameter(QUERY_KEY_ERROR),
                                    false,
                                    url
                                )
                            )
                            // The activity closes right after handing off the response, taking
                            // this fragment with it.
                            activity.finish()
                        }
                        return true
                    }
                    return false
                }
            }
            @Suppress("DEPRECATION")
            webview.settings?.apply {
                // Access to file URLs is switched off; JavaScript stays on because both the page
                // and the urlResource bridge need it.
                allowUniversalAccessFromFileURLs = false
                allowFileAccessFromFileURLs = false
                allowFileAccess = false
                // enable JavaScript
                javaScriptEnabled = true
                savePassword = false
                saveFormData = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                // Replaces the WebView's default user agent entirely with the value from
                // PlatformXUA.
                userAgentString = PlatformXUA.getTrackUA()
            }
            // Page scripts reach UrlResource as window.urlResource; only its @JavascriptInterface
            // methods are callable.
            webview.addJavascriptInterface(UrlResource(), "urlResource")

            webview.overScrollMode = View.OVER_SCROLL_NEVER
            webview.isVerticalScrollBarEnabled = false
        }
    }

    private fun startLoadingAnimation() {
        animation?.cancel()

        // Two phases run in sequence, 0 to 200 in 0.8 s and then 200 to 800 over 10 s, so the bar
        // never reads full before the page reports finished.
        val fastAnimate = ValueAnimator.ofInt(0, 200)
            .setDuration(800)
        fastAnimate.addUpdateListener(this)
        val slowAnimate = ValueAnimator.ofInt(200, 800)
            .setDuration(10000)
        slowAnimate.addUpdateListener(this)

        animation = AnimatorSet()
        animation!!.playSequentially(fastAnimate, slowAnimate)
        animation!!.start()
    }

    private fun endLoadingAnimation() {
        // Cancelling freezes the bar at its current value, which becomes the start value of the
        // fill animation below.
        animation?.cancel()

        view?.findViewById<ProgressBar>(R.id.progress)?.let { bar ->
            val fastAnimate = ValueAnimator.ofInt(bar.progress, 1000)
                .setDuration(500)
            fastAnimate.addUpdateListener(this)
            // hide the progress bar once it has been filled
            fastAnimate.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Once GONE the bar is not shown again by any code here.
                    bar.visibility = View.GONE
                }
            })
            fastAnimate.start()
        }
    }

    /**
     * Bridge methods are invoked from a WebView background thread, not the main thread, which is
     * why openBrowser posts its work to the view.
     */
    inner class UrlResource {
        @JavascriptInterface
        @Throws(IOException::class)
        fun TapTapAPI(action: String, params: String?): String? {
            // An empty action returns null without dispatching.
            if (TextUtils.isEmpty(action)) {
                return null
            }

            // getSDKInfo, getTrackInfo and tapEnv return strings, with empty strings when the
            // request is missing; openBrowser, unknown actions and empty actions return null.
            when (action) {
                "getSDKInfo" -> return request?.info ?: ""
                "getTrackInfo" -> return request?.trackInfo ?: ""
                "tapEnv" -> return Json { encodeDefaults = true }.encodeToString(Env())
                "openBrowser" -> {
                    // Posted to the UI thread because the WebView's current url must be read
                    // there.
                    view?.post {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(params))
                        // Only the login page may open a link, and only a web link.
                        val page = view?.findViewById<WebView>(R.id.webview)?.url?.let { Uri.parse(it).host }
                        // The link opens only if the page showing now has the same host as the
                        // authorize endpoint and the target scheme is http or https; otherwise the
                        // request is dropped.
                        if (page != Uri.parse(getWebUrl()).host || intent.scheme !in listOf("http", "https")) {
                            return@post
                        }

                        // Failures such as no installed browser are discarded by runCatching.
                        runCatching {
                            activity.startActivity(intent)
                        }
                    }
                }
                else -> {
                    // noop
                }
            }
            return null
        }
    }

    /**
     * Serialized for tapEnv with encodeDefaults on, so every field appears under its SerialName
     * key. All values are defaults, evaluated at each construction, so locale and language reflect
     * the moment of the call.
     */
    @Serializable
    private data class Env(
        @SerialName("MANUFACTURER") val manufacturer: String = Build.MANUFACTURER,
        @SerialName("MODEL") val model: String = Build.MODEL,
        @SerialName("VERSION_RELEASE") val osVersion: String = Build.VERSION.RELEASE,
        @SerialName("VERSION_SDK_INT") val osApiLevel: Int = Build.VERSION.SDK_INT,
        @SerialName("VN_NAME") val sdkVersion: String = "4.4.3",
        @SerialName("LOC") val loc: String = CommonUtils.getCurrentLocale().displayName,
        @SerialName("LANG") val lang: String = TapLocalizeUtil.getPreferredLanguage().language,
    )

    private fun syncCookie() {
        /**
         * Creates the sync manager with the activity before CookieManager is used.
         */
        CookieSyncManager.createInstance(activity)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        /**
         * Stores a fixed skip_captcha cookie for one fixed host; requests to other hosts do not
         * carry it.
         */
        cookieManager.setCookie("https://www.devhost.example/", "skip_captcha=1")

        /**
         * Writes the cookie store to persistent storage.
         */
        cookieManager.flush()
    }

    companion object {
        /**
         * Query keys read from the tapoauth redirect URL in shouldOverrideUrlLoading.
         */
        const val QUERY_KEY_STATE = "state"
        const val QUERY_KEY_CODE = "code"
        const val QUERY_KEY_ERROR = "error"
    }
}
