/*
 * Implements CoreService for the other modules: it gives the gid and an openlog per module. getGid
 * blocks its caller for up to 5 seconds on a latch that any gid update releases, so it must run
 * off the main thread.
 */
package com.taptap.sdk.core

import com.taptap.sdk.gid.internal.TapTapGidInner
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.openlog.TapOpenlog
import com.taptap.sdk.kit.internal.service.CoreService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class TapCoreService : CoreService {
    override fun getGid(): String? {
        val known = CountDownLatch(1)
        val callback: (Int, String) -> Unit = { _, _ -> known.countDown() }
        // The callback is registered before gid is checked, so an update that lands between the
        // check and the wait still releases the latch.
        TapTapGidInner.updateCallbacks.add(callback)
        if (TapTapGidInner.gid == null) known.await(5, TimeUnit.SECONDS)
        TapTapGidInner.updateCallbacks.remove(callback)
        return TapTapGidInner.gid
    }

    override fun obtainOpenlog(module: String, version: String): ITapOpenlog = TapOpenlog(module, version)
}
