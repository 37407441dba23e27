package com.taptap.sdk.kit

import com.taptap.sdk.TestSdk
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapHttpTest {
    private val mock = MockWebServer()
    /**
     * Requests still reach the mock through sdk.http.base, as the recorded paths show, even for
     * the absolute url given to postProtobuf.
     */
    private val http = TapHttp.newBuilder("TestModule", "1.0").domain("api.example.com").build()

    @Before
    fun setUp() {
        // Set again before each test, because Robolectric gives each test a new application.
        TapTapKit.context = RuntimeEnvironment.getApplication()
        System.setProperty("sdk.http.base", mock.url("/").toString())
    }

    @After
    fun tearDown() {
        mock.shutdown()
        System.setProperty("sdk.http.base", TestSdk.server.url)
    }

    /**
     * Runs one call to completion with the default parser, which yields the data element, and the
     * default retry; TapHttpBackoff.None gives no retries.
     */
    private fun call(param: AbsTapHttpParam<*>, backoff: TapHttpBackoff = TapHttpBackoff.None()) = runBlocking {
        TapHttpCall(param, TapHttpParser.SdkDefaultParser(null) { it: JsonElement? -> it }, TapHttpRetry.SdkDefault(backoff))
            .enqueueResult(30)
    }

    private fun answer(status: Int, body: String) = mock.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Test
    fun eachKindOfRequest() {
        repeat(4) { answer(200, """{"success":true,"data":{"v":1}}""") }
        var built = 0
        // The body lambda counts its runs: building the request must not run it, and only sending
        // does, once.
        val protobuf = http.postProtobuf("https://other.example/d") { built++; byteArrayOf(8, 1) }
        // The parser unwraps the success envelope and returns only data.
        assertEquals("""{"v":1}""", call(http.get("path/a?x=1").addHeader("X-Test", "yes")).getOrThrow().toString())
        call(http.postJson("/b").addBody(JSONObject().put("k", "v")))
        // The space and ampersand are percent-encoded in the form body, giving q=a%20b%26c.
        call(http.postForm("c", mapOf("q" to "a b&c")))
        assertEquals(0, built)
        call(protobuf)
        assertEquals(1, built)

        // takeRequest returns requests in arrival order, matching the four calls above.
        val get = mock.takeRequest()
        assertEquals("GET /path/a?x=1", "${get.method} ${get.path}")
        assertEquals("yes", get.getHeader("X-Test"))
        assertEquals("TestModule", get.getHeader("X-SDK-Module"))
        val json = mock.takeRequest()
        assertEquals("POST /b {\"k\":\"v\"}", "${json.method} ${json.path} ${json.body.readUtf8()}")
        assertEquals("application/json", json.getHeader("Content-Type"))
        assertEquals("q=a%20b%26c", mock.takeRequest().body.readUtf8())
        // Only the path of the absolute url, /d, arrives at the mock.
        val bytes = mock.takeRequest()
        assertEquals("/d", bytes.path)
        assertArrayEquals(byteArrayOf(8, 1), bytes.body.readByteArray())
    }

    @Test
    fun serverErrorsAndRetries() {
        answer(400, """{"success":false,"data":{"error":"invalid_grant","error_description":"no"}}""")
        // A 400 with a failure envelope becomes ServerError carrying the parsed error fields.
        val error = call(http.get("e")).exceptionOrNull() as TapHttpException.ServerError
        assertEquals("invalid_grant", error.error.error)

        answer(500, "busy")
        answer(503, "busy")
        answer(200, """{"success":true,"data":2}""")
        // Under Exponential backoff, the 500 and the 503 are retried until the 200; those three
        // requests plus the earlier one make four.
        assertEquals("2", call(http.get("r"), TapHttpBackoff.Exponential()).getOrThrow().toString())
        assertEquals(4, mock.requestCount)

        answer(500, "busy")
        // With None, the 500 is not retried, so exactly one more request is made, five in all.
        assertEquals(true, call(http.get("n"), TapHttpBackoff.None()).isFailure)
        assertEquals(5, mock.requestCount)
    }
}
