/*
 * Hosts the web login for a LoginRequest passed in the Intent: startLoginActivity puts the request
 * under KEY_REQUEST, onCreate gives the fragment a copy of all the extras, and Back reports a
 * cancel for the same request to LoginManager.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.handlers.web.WebLoginFragment

/**
 * The login Activity: it shows WebLoginFragment for the request; Back cancels.
 */
internal class LoginActivityImpl : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment, so adding one again would
        // stack a second.
        if (savedInstanceState == null) {
            val fragment = WebLoginFragment().apply { arguments = Bundle(intent.extras) }
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Reads the same extra that startLoginActivity put, so LoginManager gets the cancel for
        // the request this screen shows.
        LoginManager.notifyCancel(intent.getParcelableExtra(KEY_REQUEST))
        super.onBackPressed()
    }

    companion object {
        private const val KEY_REQUEST = "request"

        fun startLoginActivity(activity: Activity, request: LoginRequest) {
            activity.startActivity(Intent(activity, LoginActivityImpl::class.java).putExtra(KEY_REQUEST, request))
        }
    }
}
