package com.taptap.sdk.core

import com.taptap.sdk.TestSdk
import com.taptap.sdk.gid.internal.TapTapGidInner
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.internal.handlers.cloud.CloudMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {
    @Test
    fun initSetsEveryPartGoing() {
        TestSdk.init()
        assertTrue(GlobalContext.get().get<CoreService>() is TapCoreService)
        assertNull(TapTapLogin.getCurrentTapAccount())
        assertEquals("{\"func_name\":\"init\"}", TestSdk.event("TapLogin", "init").getString("args"))
        val gid = TestSdk.waitFor { TapTapGidInner.gid }
        // The server maps device data to the id it issued, so the first device's id must equal the
        // SDK's gid.
        assertEquals(gid, TestSdk.server.devices[TestSdk.waitFor { TestSdk.server.devices.keys.firstOrNull() }])
    }

    @Test
    fun optionsAndBeansRoundTrip() {
        val options = TapTapSdkOptions("id", "token", 1, properties = JSONObject().put("level", 3), preferredLanguage = TapTapLanguage.EN)
        val text = TapJson.json.encodeToString(TapTapSdkOptions.serializer(), options)
        val decoded = TapJson.json.decodeFromString(TapTapSdkOptions.serializer(), text)
        // org.json's JSONObject has no value equality, so properties is left out of the comparison
        // and checked as text.
        assertEquals(options.copy(properties = null), decoded.copy(properties = null))
        assertEquals("{\"level\":3}", decoded.properties.toString())

        val message = TapJson.json.decodeFromString<CloudMessage<String>>("{\"type\":\"t\"}")
        // Only type is present in the JSON, so the other two fields take their defaults, an empty
        // string and null.
        assertEquals(CloudMessage<String>("t", "", null), message)
    }
}
