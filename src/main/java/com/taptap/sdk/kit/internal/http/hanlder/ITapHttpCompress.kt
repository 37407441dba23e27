/*
 * Turns the raw body into the bytes that are sent; TapHttp's handler returns them unchanged.
 */
package com.taptap.sdk.kit.internal.http.hanlder

fun interface ITapHttpCompress {
    fun handle(content: ByteArray): ByteArray
}
