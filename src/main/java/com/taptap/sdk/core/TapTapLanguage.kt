/*
 * Lists the languages that the preferredLanguage option may take; TapLocalizeUtil turns the tag
 * into a Locale.
 */
package com.taptap.sdk.core

import kotlinx.serialization.Serializable

/**
 * The languages the SDK offers; [tag] is the BCP 47 tag, AUTO follows the system.
 */
@Serializable
enum class TapTapLanguage(val tag: String?) {
    AUTO(null),
    ZH_HANS("zh-CN"),
    EN("en"),
}
