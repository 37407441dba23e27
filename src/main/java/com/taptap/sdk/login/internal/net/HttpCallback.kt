/*
 * Network callback base with an empty onCancel, so subclasses handle only success and failure.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.kit.internal.callback.TapTapCallback

/**
 * A network call's callback: a call is never cancelled.
 */
internal abstract class HttpCallback<T> : TapTapCallback<T> {
    override fun onCancel() {}
}
