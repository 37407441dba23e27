/*
 * Makes a fresh random UUID string on each call, for use as a session id.
 */
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()
