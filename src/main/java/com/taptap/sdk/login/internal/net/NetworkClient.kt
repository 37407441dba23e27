/*
 * Sends the login SDK's HTTP requests: it exchanges an authorization code for an access token,
 * refreshes a token, and fetches the user's profile. Two lazily built clients share a signing
 * handler but point at different hosts. One serves the open API and the other serves the token
 * service, and each host is chosen from regionType and whether the kit runs in the RND
 * environment. Each request runs in a coroutine on one shared IO scope, is decoded from JSON into
 * its target type, and reports the outcome through the caller's callback, with backoff turned off.
 */
package com.taptap.sdk.login.internal.net

import android.net.Uri
import android.os.Build
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.enqueueResult
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.internal.AccountManager
import com.taptap.sdk.login.internal.bean.Profile
import com.taptap.sdk.login.internal.util.CodeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * clientId goes into every request, and regionType only decides which host each client talks to.
 */
internal class NetworkClient(private val clientId: String, private val regionType: Int) {

    /**
     * Built on the first fetchProfile call, so the domain is fixed from then on for this instance.
     */
    private val openAPIHttp by lazy {
        TapHttp
                .newBuilder("TapLogin", "4.4.3")
                .domain(getOpenAPIDomain())
                .signHandler(TapSignLogin())
                .build()
    }

    /**
     * The token methods pass only a path to this client, so the host comes from the domain set
     * here.
     */
    private val tokenHttp by lazy {
        TapHttp
                .newBuilder("TapLogin", "4.4.3")
                .domain(getTokenDomain())
                .signHandler(TapSignLogin())
                .build()
    }

    // regionType 0 selects the CN domains
    private fun getOpenAPIDomain() =
            if (TapTapKit.isRND())
                /**
                 * For example, regionType 0 in RND gives open.api.xdrnd.cn, while any other value,
                 * such as 1, gives the .com host.
                 */
                if (regionType == 0) "open.api.xdrnd.cn"
                else "open.api.xdrnd.com"
            else
                if (regionType == 0) "open.tapapis.cn"
                else "open.tapapis.com"

    /**
     * Uses the same regionType and RND mapping as getOpenAPIDomain, but for the token service
     * hosts.
     */
    private fun getTokenDomain() =
            if (TapTapKit.isRND())
                if (regionType == 0) "oauth.api.xdrnd.cn"
                else "oauth.api.xdrnd.com"
            else
                if (regionType == 0) "accounts.tapapis.cn"
                else "accounts.tapapis.com"

    /**
     * A token whose scopes include public_profile reads /account/profile/v1, and any other token
     * falls back to /account/basic-info/v1.
     */
    fun fetchProfile(accessToken: AccessToken, callback: HttpCallback<Profile>) {
        val path = if (accessToken.scopes.contains("public_profile"))
            "/account/profile/v1" else "/account/basic-info/v1"

        loginNetworkScope.launch {
            // The full URL, including the client_id query, is built before signing because
            // getAuthorization takes this exact string.
            val url = Uri.Builder().scheme("https").authority(getOpenAPIDomain())
                    .path(path)
                    .appendQueryParameter("client_id", clientId)
                    .build()
                    .toString()
            // If getAuthorization returns null, the request still goes out with an empty
            // Authorization header.
            val param = openAPIHttp.get(url)
                    .addHeader(
                            "Authorization",
                            CodeUtil.getAuthorization(url, "GET", accessToken.kid, accessToken.macKey)
                                    ?: ""
                    ).retryBackoff(TapHttpBackoff.None())
            // A decode error is logged and turned into a null result instead of being thrown out
            // of the parser.
            val call: TapHttpCall<Profile> =
                    TapHttpCall(
                            param,
                            TapHttpParser.SdkDefaultParser(
                                    null, { json: JsonElement? ->
                                try {
                                    json?.let {
                                        TapJson.json.decodeFromJsonElement<Profile>(it)
                                    }
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", exception = e)
                                    null
                                }
                            }), TapHttpRetry.SdkDefault(param.backoffHandler)
                    )
            // On failure the real cause is only logged, and the callback receives a generic
            // exception.
            val result = call.enqueueResult { callback.onSuccess(it) }
            result.onFailure {
                TapLogger.logd("TapHttp", it)
                callback.onFail(TapTapException("Fail to fetch profile"))
            }
        }
    }

    /**
     * Exchanges the code for a token, and codeVerifier must be the one paired with the challenge
     * used when the code was issued.
     */
    fun loginWithCode(code: String, codeVerifier: String, callback: TapTapCallback<AccessToken>) {
        // device_id is the manufacturer and model joined by a space, and uuid is the install
        // identifier.
        val device = hashMapOf(
                "device_id" to Build.MANUFACTURER + " " + Build.MODEL,
                "uuid" to TapIdentifierUtil.installUUID
        )
        // If encoding fails, info is sent as an empty string rather than the request being
        // dropped.
        val info = try {
            TapJson.json.encodeToString(device)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", exception = ex)
            null
        }
        // secret_type asks for an HMAC-SHA-1 secret, and the token's kid and macKey are what
        // fetchProfile later uses to sign its Authorization header.
        val params = hashMapOf(
                "client_id" to clientId,
                "grant_type" to "authorization_code",
                "secret_type" to "hmac-sha-1",
                "code" to code,
                "redirect_uri" to "tapoauth://authorize",
                "code_verifier" to codeVerifier,
                "version" to "4.4.3",
                "platform" to "android",
                "info" to (info
                        ?: "")
        )

        loginNetworkScope.launch {
            val param = tokenHttp.postForm("/oauth2/v1/token", params)
                    .retryBackoff(TapHttpBackoff.None())
            val call: TapHttpCall<AccessToken> =
                    TapHttpCall(
                            param,
                            TapHttpParser.SdkDefaultParser(
                                    null, { json: JsonElement? ->
                                try {
                                    json?.let {
                                        TapJson.json.decodeFromJsonElement<AccessToken>(it)
                                    }
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", exception = e)
                                    null
                                }
                            }), TapHttpRetry.SdkDefault(param.backoffHandler)
                    )
            val result = call.enqueueResult { callback.onSuccess(it) }
            // Unlike fetchProfile, the failure cause is not logged here before being replaced by a
            // generic exception.
            result.onFailure {
                callback.onFail(TapTapException("Fail to fetch token"))
            }
        }
    }

    /**
     * With no stored account, onFail runs at once on the caller's thread and no coroutine is
     * launched.
     */
    fun refreshToken(onSuccess: (AccessToken) -> Unit, onFail: (Throwable) -> Unit) {
        val account =
                AccountManager.account ?: return onFail(TapTapException("No account to refresh"))
        val device = hashMapOf(
                "device_id" to Build.MANUFACTURER + " " + Build.MODEL,
                "uuid" to TapIdentifierUtil.installUUID
        )
        val info = try {
            TapJson.json.encodeToString(device)
        } catch (ex: Exception) {
            TapLogger.loge("TapJson", exception = ex)
            null
        }
        // The current token's kid is sent as the token to refresh, with no code_verifier or
        // version field.
        val params = hashMapOf(
                "client_id" to clientId,
                "grant_type" to "refresh_token",
                "token" to account.accessToken.kid,
                "token_type_hint" to "access_token",
                "info" to (info ?: "")
        )
        loginNetworkScope.launch {
            val param = tokenHttp.postForm("/oauth2/v1/token", params)
                    .retryBackoff(TapHttpBackoff.None())
            val call: TapHttpCall<AccessToken> =
                    TapHttpCall(
                            param,
                            TapHttpParser.SdkDefaultParser(
                                    null, { json: JsonElement? ->
                                try {
                                    json?.let {
                                        TapJson.json.decodeFromJsonElement<AccessToken>(it)
                                    }
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", exception = e)
                                    null
                                }
                            }), TapHttpRetry.SdkDefault(param.backoffHandler)
                    )
            // The caller's lambdas are passed straight through, so onFail gets the original
            // Throwable rather than a wrapped one.
            val result = call.enqueueResult(onSuccess)
            result.onFailure(onFail)
        }
    }

    companion object {
        /**
         * Shared by all instances, and the SupervisorJob keeps one failed request from cancelling
         * the others on this scope.
         */
        private val loginNetworkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
