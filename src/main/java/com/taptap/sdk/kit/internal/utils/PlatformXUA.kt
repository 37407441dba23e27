/*
 * Builds a user agent from the system WebView's default one, with the SDK's suffix appended.
 */
package com.taptap.sdk.kit.internal.utils

import android.webkit.WebSettings
import com.taptap.sdk.kit.internal.TapTapKit

object PlatformXUA {
    fun getTrackUA(): String = "${WebSettings.getDefaultUserAgent(TapTapKit.context)} TapSDKCore/4.4.3"
}
