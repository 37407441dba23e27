/*
 * Shows a short toast from any thread by posting to the main looper, so it appears only once that
 * looper runs.
 */
package com.taptap.sdk.login.internal.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

internal object LoginToastHelper {
    fun showToast(context: Context, text: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
