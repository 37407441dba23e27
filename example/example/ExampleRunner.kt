// Plays Android and the person at the sign-in page for ExampleActivity, against the stand-in
// services: mvn -B test -Dtest=ExampleRunner
package example

import android.os.Looper
import android.webkit.WebView
import com.taptap.sdk.login.R
import com.taptap.sdk.login.internal.LoginActivityImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val server = StandInServer("Ada", "example-token")
        // Set before the click; TapHttp.resolveUrl reads the property on every request and sends
        // each one to the server's scheme, host and port.
        System.setProperty("sdk.http.base", server.url)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.button.performClick()
        // Robolectric records the Intent that login() started but does not launch it, so the test
        // builds LoginActivityImpl from that Intent itself.
        val login = Robolectric.buildActivity(LoginActivityImpl::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val webView = login.findViewById<WebView>(R.id.webview)
        val page = server.follow(shadowOf(webView).lastLoadedUrl)
        // Hands the URL that server.follow returns for the last loaded page to the WebViewClient,
        // as if the WebView had navigated there.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, page)
        // Polls up to 100 times: each pass runs the main looper's queued tasks, such as the post
        // from show, and sleeps 100 ms while the status is still empty, so the wait is about 10 s
        // at most.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.status.text.isEmpty()) Thread.sleep(100)
        }
        println(activity.status.text)
    }
}
