/*
 * Turns the preferredLanguage option into a Locale: EN gives forLanguageTag("en"), and AUTO's null
 * tag falls back to the default locale.
 */
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.CommonUtils
import java.util.Locale

object TapLocalizeUtil {
    /**
     * The locale of the preferredLanguage option; AUTO gives the system one.
     */
    fun getPreferredLanguage(): Locale =
        TapTapKit.sdkOptions.preferredLanguage.tag?.let(Locale::forLanguageTag) ?: CommonUtils.getCurrentLocale()
}
