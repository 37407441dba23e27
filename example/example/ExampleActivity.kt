// A host Activity as a game would write it: the SDK's init in onCreate, a button that logs in and a
// text that shows the account's name, the error or the cancel.
package example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

class ExampleActivity : Activity() {
    /**
     * Public and lateinit so a driver such as ExampleRunner can click the button and read the
     * text; both are set in onCreate, and reading them earlier throws.
     */
    lateinit var button: Button
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Init runs before the login button exists, so no login call can reach LoginManager before
        // the SDK is set up.
        TapTapSdk.init(this, TapTapSdkOptions(clientId = "example-client", clientToken = "example-token", region = 0))
        status = TextView(this)
        button = Button(this).apply {
            text = "Log in"
            setOnClickListener { login() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(status)
        })
    }

    /**
     * The callback may be called on any thread, so each branch goes through show rather than
     * touching the view directly.
     */
    private fun login() = TapTapLogin.loginWithScope(this, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
        override fun onSuccess(result: TapTapAccount) = show("Logged in: ${result.name}")

        override fun onFail(exception: TapTapException) = show("Error: ${exception.message}")

        override fun onCancel() = show("Cancelled")
    })

    /**
     * runOnUiThread runs the update at once on the main thread and posts it otherwise, so the text
     * only ever changes on the main thread.
     */
    private fun show(text: String) = runOnUiThread { status.text = text }
}
