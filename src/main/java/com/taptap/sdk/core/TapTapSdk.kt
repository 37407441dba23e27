/*
 * Starts the SDK: init stores the application context and the options in TapTapKit, then starts
 * Koin with the CoreService, the gid module and the login module, and tracks the init. The later
 * steps read TapTapKit, so those two assignments must come first.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.gid.internal.TapTapGidInner
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.content.TapOAIDUtil
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.LoginTracker
import org.koin.core.context.startKoin
import org.koin.dsl.module

object TapTapSdk {
    /**
     * Sets the SDK going: call once, before any other call of the SDK.
     */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        // Only the application context is kept, so no Activity is held by the static field.
        TapTapKit.context = context.applicationContext
        TapTapKit.sdkOptions = options
        TapOAIDUtil.setOAIDCertString(options.oaidCert)
        startKoin { modules(module { single<CoreService> { TapCoreService() } }) }
        TapTapGidInner.init(options.region)
        LoginManager.init(options.clientId, options.region)
        LoginTracker.trackInit()
    }
}
