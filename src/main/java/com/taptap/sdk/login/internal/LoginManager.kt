/*
 * Runs TapTap sign-in and authorization. init builds the network client and starts a token
 * refresh, and a successful refresh reloads the profile into AccountManager. loginWithScope and
 * authWithScope each hold one pending callback, set a session id and pass a LoginRequest to
 * LoginActivityImpl. When that flow ends, handleLoginResponse checks the state and then takes
 * either an authorization code, exchanged for a token, or a direct token. Login results fetch the
 * profile, store the account and report success, while auth results just hand back the token.
 * notifyFail and notifyCancel pick the auth or login callback from the request's isAuth flag and
 * clear it, so another request of that kind can start.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.R
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.bean.Profile
import com.taptap.sdk.login.internal.net.HttpCallback
import com.taptap.sdk.login.internal.net.NetworkClient
import com.taptap.sdk.login.internal.ui.LoginToastHelper
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.injectOrNull
import java.util.UUID

internal object LoginManager : KoinComponent {

    /**
     * Resolved through Koin and null when no compliance definition is registered; then
     * startLoginProcess adds no age range scope.
     */
    private val complianceService: ComplianceService? by injectOrNull()

    /**
     * Becomes true only at the end of init, and later init calls return early, so clientId,
     * regionType and networkClient keep their first values.
     */
    private var isInitialized = false
    lateinit var clientId: String
        private set

    lateinit var networkClient: NetworkClient
        private set

    var regionType: Int = 0
        private set

    /**
     * At most one pending login and one pending auth. A non-null value refuses new requests of
     * that kind, and each one is cleared when its success, cancel or failure is delivered.
     */
    private var loginCallback: TapTapCallback<TapTapAccount>? = null
    private var authCallback: TapTapCallback<AccessToken>? = null

    /**
     * Shared by the start, success, fail and cancel tracking events of one login. While it is
     * empty, getSessionId creates an id on first use.
     */
    @Volatile
    private var currentSessionId: String = ""

    /**
     * Read by getLoginType, which labels tracking events and the info string sent with each
     * request.
     */
    internal var currentLoginEntrance: LoginEntrance = LoginEntrance.WEB

    fun init(
        clientId: String,
        regionType: Int
    ) {
        if (isInitialized) {
            TapLogger.logd("TapLogin", "LoginManager is already initialized, do not init again")
            return
        }
        AccountManager.init()
        LoginManager.clientId = clientId
        LoginManager.regionType = regionType

        networkClient = NetworkClient(clientId, regionType)
        // Refreshes the cached token at startup. On success the profile is fetched again and the
        // stored account is replaced with it; a failed profile fetch is ignored and leaves the old
        // account.
        networkClient.refreshToken({ token ->
            networkClient.fetchProfile(token, object : HttpCallback<Profile>() {
                override fun onSuccess(result: Profile) {
                    AccountManager.account = TapTapAccount(
                        token, result.openId, result.unionId, result.name, result.avatar, result.email
                    )
                }

                override fun onFail(exception: TapTapException) {}
            })
        }, { exception ->
            if (exception is TapHttpException.ServerError && exception.error.error.equals("invalid_grant")) {
                AccountManager.clearCache()
            }
        })

        this.isInitialized = true
    }

    fun logout() {
        assertInitialized()
        AccountManager.clearCache()
    }

    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<TapTapAccount>
    ) {
        loginWithScope(activity, scopes, false, callback)
    }

    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<TapTapAccount>
    ) {
        // Each login call gets a fresh session id, so its start, fail, cancel and success events
        // share one id. A call refused while another login is pending keeps that login's id.
        val sessionId = generateSessionId()
        LoginTracker.trackStart("loginWithScopes", sessionId)

        // This check comes after trackStart, so a call made before init still records a start
        // event and then throws.
        assertInitialized()

        // Check if there's an ongoing login request
        if (loginCallback != null) {
            LoginTracker.trackFail(
                "loginWithScopes", sessionId,
                mapOf("login_type" to getLoginType()),
                -1, "Another login request is in progress"
            )
            callback.onFail(TapTapException("Another login request is in progress"))
            return
        }
        currentSessionId = sessionId

        // Validate scopes
        if (scopes.isEmpty()) {
            LoginTracker.trackFail(
                "loginWithScopes", getSessionId(),
                mapOf("login_type" to getLoginType()),
                -1, "Scope is empty"
            )
            callback.onFail(TapTapException("Scope cannot be empty"))
            return
        }

        // Set before the login activity opens, so a second call made while it is open is refused.
        loginCallback = callback

        startLoginProcess(activity, scopes, isPreApproved, false)
    }

    private fun assertInitialized() {
        if (!this.isInitialized) {
            throw TapTapException("TapLogin has not been initialized!")
        }
    }

    /**
     * Builds the query-style info string carried by the request. For example, a portrait activity
     * with scopes [a, b] that is not pre-approved gives scopes=a,b, orientation=vertical and
     * preapproved=0.
     */
    private fun generateInfo(activity: Activity, isPreApproved: Boolean, scopes: List<String>): String {
        val screenOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "vertical" else "horizontal"
        return "biz_source=GAME&client_id=$clientId&uuid=${TapIdentifierUtil.installUUID}&name=TapLoginAndroid&scopes=${scopes.joinToString(
            ","
        )}&session_id=${getSessionId()}&session_type=tapsdk&tapsdk_login_type=${getLoginType()}&orientation=$screenOrientation&version=4.4.3&version_code=404030000&preapproved=${if (isPreApproved) 1 else 0}"
    }

    /**
     * JSON copy of the same session details. It is stored as the request's trackInfo and later
     * passed to trackAuthCode.
     */
    private fun generateTrackInfo(scopes: List<String>): String {
        return JSONObject().apply {
            put("scopes", scopes.joinToString(","))
            put("session_id", getSessionId())
            put("session_type", "tapsdk")
            put("tapsdk_client_id", clientId)
            put("tapsdk_login_type", getLoginType())
        }.toString()
    }

    /**
     * Lazily creates an id, so events reported with no current session, such as a failure before
     * any login started, still carry one.
     */
    private fun getSessionId(): String {
        if (currentSessionId.isEmpty()) {
            currentSessionId = generateSessionId()
        }
        return currentSessionId
    }

    private fun startLoginProcess(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        isAuth: Boolean,
    ) {
        // The age range scope is only requested for login, not for auth
        val enableCompliance = !isAuth

        // Copies the caller's array into a new list and appends the age range scope only if it is
        // absent. For example, [a] becomes [a, ageScope], while [ageScope] stays as it is.
        val scopes = scopes.toMutableList().apply {
            if (enableCompliance) {
                complianceService?.getAgeRangeScope()?.let { ageRangeScope ->
                    if (!contains(ageRangeScope)) add(ageRangeScope)
                }
            }
        }
        // Random state that the response must echo back; handleLoginResponse treats any mismatch
        // as a failure.
        val state = UUID.randomUUID().toString()
        val loginRequest = LoginRequest(
            state, clientId,
            scopes.toTypedArray(), "4.4.3", generateInfo(activity, isPreApproved, scopes),
            generateTrackInfo(scopes = scopes), regionType, isPreApproved,
            isAuth = isAuth
        )

        LoginActivityImpl.startLoginActivity(activity, loginRequest)
    }

    fun authWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<AccessToken>
    ) {
        // Unlike login, auth records no tracking events and does not reject empty scopes. Once
        // accepted, it always replaces the session id.
        assertInitialized()

        if (authCallback != null) {
            callback.onFail(TapTapException("Another auth request is in progress"))
            return
        }

        authCallback = callback
        currentSessionId = generateSessionId()

        startLoginProcess(activity, scopes, isPreApproved, true)
    }

    internal fun getLoginType(): String {
        return when (currentLoginEntrance) {
            LoginEntrance.CLOUD -> "cloud"
            LoginEntrance.CLIENT -> "mobile_client"
            LoginEntrance.WEB -> "embedded_web"
        }
    }

    fun getCurrentTapAccount(): TapTapAccount? {
        assertInitialized()
        return AccountManager.account
    }

    private fun handleLoginWithToken(
        token: AccessToken,
        loginRequest: LoginRequest?,
        successCallback: () -> Unit
    ) {
        // Auth requests get the token directly: no profile is fetched and no account is stored.
        if (loginRequest?.isAuth == true) {
            authCallback?.let {
                it.onSuccess(token)
                authCallback = null
            }
            return
        }
        networkClient.fetchProfile(token, object : HttpCallback<Profile>() {
            override fun onSuccess(result: Profile) {
                val account = TapTapAccount(
                    token, result.openId, result.unionId, result.name, result.avatar, result.email
                )
                // The account is stored before the toast and the callback run, so
                // getCurrentTapAccount already returns it inside onSuccess.
                AccountManager.account = account
                successCallback()
                LoginTracker.trackSuccess(
                    "loginWithScopes", getSessionId(),
                    mapOf("login_type" to getLoginType())
                )
                loginCallback?.let {
                    it.onSuccess(account)
                    loginCallback = null
                }
            }

            override fun onFail(exception: TapTapException) {
                // The profile error is replaced by a generic message before it reaches the
                // callback and the tracker.
                notifyFail(loginRequest, TapTapException("Fail to fetch profile"))
            }
        })
    }

    private fun handleLoginWithCode(
        code: String,
        loginRequest: LoginRequest?,
        successCallback: () -> Unit
    ) {
        // Records the code step using the trackInfo saved when the request was built.
        LoginTracker.trackAuthCode(loginRequest?.trackInfo ?: "")
        val codeVerifier = loginRequest?.codeVerifier ?: ""
        networkClient.loginWithCode(code, codeVerifier, object : HttpCallback<AccessToken>() {
            override fun onSuccess(result: AccessToken) {
                handleLoginWithToken(result, loginRequest, successCallback)
            }

            override fun onFail(exception: TapTapException) {
                notifyFail(loginRequest, TapTapException("Fail to login"))
            }
        })
    }

    fun handleLoginResponse(
        context: Context,
        loginRequest: LoginRequest?,
        loginResponse: LoginResponse?
    ) {
        // A missing request or response, or a state that does not match, counts as failure. With a
        // null request the failure goes to the login callback, because isAuth is not true.
        if (loginRequest == null || loginResponse == null || loginRequest.state != loginResponse.state) {
            notifyFail(loginRequest, TapTapException("Fail to login"))
            return
        }

        when {
            loginResponse.cancel -> {
                notifyCancel(loginRequest)
                return
            }

            !loginResponse.errorMessage.isNullOrEmpty() -> {
                val errorMessage = loginResponse.errorMessage
                // A denial by the user is reported as a cancel, not as a failure.
                if (errorMessage == "access_denied") {
                    notifyCancel(loginRequest)
                } else {
                    notifyFail(loginRequest, TapTapException(errorMessage ?: "Fail to login"))
                }
                return
            }
        }

        // Runs only after a login's profile has been fetched; the auth path never calls it.
        val successCallback: () -> Unit = {
            // show toast
            loginResponse.serverUri?.let { serverUrl ->
                try {
                    // The name shown in the toast comes from the name query parameter of
                    // serverUri. Any parse or resource error is swallowed, so the toast cannot
                    // stop the login from succeeding.
                    val username =
                        Uri.parse(serverUrl).getQueryParameter("name")
                    username?.let {
                        val toastMessage =
                            context.resources.getString(R.string.login_account_logged_tip, it)
                        LoginToastHelper.showToast(context.applicationContext, toastMessage)
                    }
                } catch (_: Exception) {
                }
            }
        }

        // A code takes priority over a token. If the response has neither, the login fails.
        loginResponse.code?.let { code ->
            handleLoginWithCode(code, loginRequest, successCallback)
        } ?: loginResponse.token?.let { token ->
            handleLoginWithToken(token, loginRequest, successCallback)
        } ?: notifyFail(loginRequest, TapTapException("Fail to login"))
    }

    fun notifyCancel(loginRequest: LoginRequest?) {
        // An auth cancel is not tracked; it only notifies and clears authCallback.
        if (loginRequest?.isAuth == true) {
            authCallback?.let {
                it.onCancel()
                authCallback = null
            }
            return
        }
        LoginTracker.trackCancel(
            "loginWithScopes", getSessionId(),
            mapOf("login_type" to getLoginType())
        )
        loginCallback?.let {
            it.onCancel()
            loginCallback = null
        }
    }

    fun notifyFail(loginRequest: LoginRequest?, exception: TapTapException) {
        // An auth failure is routed the same way as a cancel: it is not tracked, and the auth
        // callback is notified and then cleared.
        if (loginRequest?.isAuth == true) {
            authCallback?.let {
                it.onFail(exception)
                authCallback = null
            }
            return
        }
        // The failure is tracked before the callback runs, even when no login callback is pending,
        // for example after a state mismatch.
        LoginTracker.trackFail(
            "loginWithScopes", getSessionId(),
            mapOf("login_type" to getLoginType()),
            -1, exception.message
        )
        loginCallback?.let {
            it.onFail(exception)
            loginCallback = null
        }
    }
}
