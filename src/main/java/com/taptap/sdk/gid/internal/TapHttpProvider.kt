/*
 * Builds a fresh TapHttp client on each invocation, tagged with a fixed SDK identifier and
 * version, and aimed at TapTapGidInner.queryHost.
 */
package com.taptap.sdk.gid.internal

import com.taptap.sdk.kit.internal.http.TapHttp

internal object TapHttpProvider : () -> TapHttp {
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder(
            tapIdentifier = "TapSDKCore",
            tapVersionName = "4.4.3"
        ).domain(TapTapGidInner.queryHost).build()
    }

}
