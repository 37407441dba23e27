/*
 * Gives the JVM's default locale, which TapLocalizeUtil falls back to for AUTO.
 */
package com.taptap.sdk.kit.internal.utils

import java.util.Locale

object CommonUtils {
    fun getCurrentLocale(): Locale = Locale.getDefault()
}
