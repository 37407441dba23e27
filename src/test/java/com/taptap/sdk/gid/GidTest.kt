package com.taptap.sdk.gid

import android.os.Looper
import com.taptap.sdk.TestSdk
import com.taptap.sdk.gid.internal.TapTapGidInner
import com.taptap.sdk.gid.internal.queryGid
import com.taptap.sdk.kit.internal.identifier.content.TapGIDUtil
import com.taptap.sdk.kit.internal.identifier.content.TapOAIDUtil
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GidTest {
    /**
     * The gid as persisted under gid_0 in the tap_gid preferences, read afresh on each access.
     */
    private val stored get() = RuntimeEnvironment.getApplication().getSharedPreferences("tap_gid", 0).getString("gid_0", null)

    /** The SDK's init; gives the gid that the device-id service answered. */
    private fun initAndAwaitGid(): String {
        val answered = CompletableFuture<String>()
        // Only updates of type 2 complete the future; other types are ignored.
        val callback: (Int, String) -> Unit = { type, gid -> if (type == 2) answered.complete(gid) }
        // Added before init so an update during init is not missed, and removed afterwards because
        // the callback list lives in an object shared by all tests.
        TapTapGidInner.updateCallbacks.add(callback)
        TestSdk.init()
        return answered.get(10, TimeUnit.SECONDS).also { TapTapGidInner.updateCallbacks.remove(callback) }
    }

    @Test
    fun gidFromTheService() {
        val gid = initAndAwaitGid()
        // single fails unless exactly one device got this gid; the key is the device data, as
        // JSON, that the SDK sent.
        val device = TestSdk.server.devices.entries.single { it.value == gid }.key
        // The OAID stub's id must appear inside that device data.
        assertEquals(TapOAIDUtil.getOAID(), JSONObject(device).getString("oaid"))
        assertEquals(gid, stored)
        assertEquals(gid, CompletableFuture.supplyAsync { TapGIDUtil.queryGID() }.get())
    }

    @Test
    fun emptyIdChangesNothingAndFailureIsLogged() {
        val gid = initAndAwaitGid()
        val mock = MockWebServer()
        mock.setDispatcher(object : Dispatcher() {
            // Every request, a late log event of the init's too, gets the empty id.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"success":true,"data":{"id":""}}""")
        })
        // Sends this one query to the mock; the finally block restores the shared server and shuts
        // the mock down even if the query throws.
        System.setProperty("sdk.http.base", mock.url("/").toString())
        try {
            runBlocking { TapTapGidInner.queryGid(JSONObject()) }
        } finally {
            System.setProperty("sdk.http.base", TestSdk.server.url)
            mock.shutdown()
        }
        // Both the in-memory gid and the stored gid keep their earlier value.
        assertEquals("$gid $gid", "${TapTapGidInner.gid} $stored")

        runBlocking { TapTapGidInner.queryGid(JSONObject()) }
        assertEquals("invalid_request", TestSdk.event("TapGid", "http_failure").getString("throwable"))
    }

    @Test
    fun oaidQueriesShareOneLookup() {
        TestSdk.init()
        val answers = mutableListOf<String?>()
        // Records null whenever the callback runs off the main looper, which makes the final
        // comparison fail.
        val onMain: (String?) -> Unit = { answers.add(it.takeIf { Looper.myLooper() == Looper.getMainLooper() }) }
        TapOAIDUtil.queryOAID(onMain)
        TapOAIDUtil.queryOAID(onMain)
        // Each poll idles the main looper so posted answers run, until both answers are in.
        TestSdk.waitFor { shadowOf(Looper.getMainLooper()).idle(); answers.takeIf { it.size == 2 } }
        // A third query, made after the first lookup finished, must give the same OAID.
        TapOAIDUtil.queryOAID { answers.add(it) }
        assertEquals(List(3) { TapOAIDUtil.getOAID() }, answers)
    }
}
