/*
 * The token that login returns, read as JSON through its snake-case names and passed in Intents as
 * a Parcelable. The parcel writes the six strings in constructor order and CREATOR reads them back
 * in that order, so adding a field means changing both. scopes splits on single spaces and drops
 * empty parts: "a  b" gives {a, b}.
 */
package com.taptap.sdk.login

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The MAC token that the token service grants.
 */
@Serializable
data class AccessToken(
    val kid: String = "",
    @SerialName("access_token")
    val accessToken: String = "",
    @SerialName("token_type")
    val tokenType: String = "",
    @SerialName("mac_key")
    val macKey: String = "",
    @SerialName("mac_algorithm")
    val macAlgorithm: String = "",
    val scope: String = "",
) : Parcelable {
    /** The granted scopes, from the space-separated [scope]. */
    val scopes: Set<String> get() = scope.split(" ").filter { it.isNotEmpty() }.toSet()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) =
        listOf(kid, accessToken, tokenType, macKey, macAlgorithm, scope).forEach(dest::writeString)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AccessToken> {
            // The !! holds because writeToParcel writes only non-null Strings.
            override fun createFromParcel(source: Parcel) = AccessToken(
                source.readString()!!, source.readString()!!, source.readString()!!,
                source.readString()!!, source.readString()!!, source.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<AccessToken>(size)
        }
    }
}
