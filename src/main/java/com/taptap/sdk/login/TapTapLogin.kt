/*
 * The game's entry to login: each call hands its arguments unchanged to LoginManager, and
 * @JvmStatic lets Java code call them on the class. loginWithScope yields a TapTapAccount, while
 * authWithScope yields only an AccessToken.
 */
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.internal.LoginManager

/**
 * The game's login calls; the SDK's init comes first.
 */
object TapTapLogin {
    @JvmStatic
    fun loginWithScope(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) =
        LoginManager.loginWithScope(activity, scopes, callback)

    @JvmStatic
    fun loginWithScope(activity: Activity, scopes: Array<String>, isPreApproved: Boolean, callback: TapTapCallback<TapTapAccount>) =
        LoginManager.loginWithScope(activity, scopes, isPreApproved, callback)

    @JvmStatic
    fun authWithScope(activity: Activity, scopes: Array<String>, isPreApproved: Boolean, callback: TapTapCallback<AccessToken>) =
        LoginManager.authWithScope(activity, scopes, isPreApproved, callback)

    @JvmStatic
    fun getCurrentTapAccount() = LoginManager.getCurrentTapAccount()

    @JvmStatic
    fun logout() = LoginManager.logout()
}
