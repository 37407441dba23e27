/*
 * Gives an Activity's screen size and converts dp to px.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.TapTapKit

object DeviceUtils {
    /**
     * Screen width and height in px.
     */
    fun getDeviceSize(activity: Activity): IntArray =
        activity.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }
}

/**
 * Rounds half up using the application context's density: 3 dp at density 1.5 is 4.5 + 0.5, which
 * gives 5 px.
 */
fun getDip(dp: Float): Int = (dp * TapTapKit.context.resources.displayMetrics.density + 0.5f).toInt()
