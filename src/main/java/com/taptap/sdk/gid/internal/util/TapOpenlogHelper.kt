/*
 * Sends the gid module's technical logs through the openlog that CoreService supplies.
 */
package com.taptap.sdk.gid.internal.util

import com.taptap.sdk.kit.internal.service.CoreService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object TapOpenlogHelper : KoinComponent {
    /**
     * Resolved from Koin on first use, so TapTapSdk.init must have started Koin; a null openlog
     * drops the report.
     */
    private val coreService: CoreService by inject()

    private val openlog by lazy { coreService.obtainOpenlog("TapGid", "4.4.3") }

    fun reportTechnicalLog(action: String, params: Map<String, String?>) {
        openlog?.reportTechnicalLog(action, params)
    }
}
