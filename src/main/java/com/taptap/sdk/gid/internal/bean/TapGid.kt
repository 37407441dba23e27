/*
 * A serializable gid holder whose id is null when the JSON lacks it.
 */
package com.taptap.sdk.gid.internal.bean

import kotlinx.serialization.Serializable

@Serializable
data class TapGid(val id: String? = null)
