/*
 * Exposes a single blocking lookup of the GID, handing it to the injected CoreService.
 */
package com.taptap.sdk.kit.internal.identifier.content

import androidx.annotation.WorkerThread
import com.taptap.sdk.kit.internal.service.CoreService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object TapGIDUtil : KoinComponent {
    /**
     * Koin resolves this lazily on first access, so its module must be loaded before queryGID
     * runs.
     */
    private val coreService: CoreService by inject()

    /**
     * 此方法需要在 Worker Thread 中调用以避免阻塞
     */
    @WorkerThread
    fun queryGID(): String? {
        return coreService.getGid()
    }
}
