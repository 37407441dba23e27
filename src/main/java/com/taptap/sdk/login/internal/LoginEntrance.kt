/*
 * Three fixed login entrances, WEB, CLIENT and CLOUD, with no data or behaviour attached.
 */
package com.taptap.sdk.login.internal

internal enum class LoginEntrance {
    WEB,
    CLIENT,
    CLOUD,
}
