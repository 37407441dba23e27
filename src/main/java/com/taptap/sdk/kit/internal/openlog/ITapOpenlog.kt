/*
 * Reports an action with its params, as either a business or a technical event.
 */
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String?>)

    fun reportTechnicalLog(action: String, params: Map<String, String?>)
}
