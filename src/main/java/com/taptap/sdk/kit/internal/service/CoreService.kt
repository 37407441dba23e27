/*
 * What other modules get from the core through Koin; TapCoreService implements it.
 */
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface CoreService {
    /**
     * Call off the main thread: until a gid is known it waits a few seconds at most.
     */
    fun getGid(): String?

    fun obtainOpenlog(module: String, version: String): ITapOpenlog?
}
