/*
 * Carries one login or auth request to the login Activity as a Parcelable. The constructor makes a
 * fresh PKCE code verifier unless one is passed. writeToParcel and CREATOR must agree field for
 * field on order and type, because a Parcel is read back strictly in the order it was written.
 */
package com.taptap.sdk.login.internal.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.sdk.login.internal.util.CodeUtil
import java.security.SecureRandom

/**
 * One login or auth request, handed to the login Activity.
 */
internal class LoginRequest(
    val state: String,
    val clientId: String,
    val scopes: Array<String>,
    val version: String,
    val info: String,
    val trackInfo: String,
    val regionType: Int,
    val preApproved: Boolean,
    val isAuth: Boolean = false,
    /** PKCE: the secret whose S256 challenge goes with the authorize URL. */
    val codeVerifier: String = newCodeVerifier(),
    val phoneVerifyToken: String? = null,
    val preferredLoginType: String? = null,
) : Parcelable {
    /**
     * Fixed for every request; it names the S256 method that CodeUtil.getCodeChallenge computes
     * from codeVerifier.
     */
    val codeChallengeMethod = "S256"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order must match createFromParcel: strings, scopes, strings, regionType, the two
        // flags as 1 or 0, then the last three strings.
        listOf(state, clientId).forEach(dest::writeString)
        dest.writeStringArray(scopes)
        listOf(version, info, trackInfo).forEach(dest::writeString)
        dest.writeInt(regionType)
        dest.writeInt(if (preApproved) 1 else 0)
        dest.writeInt(if (isAuth) 1 else 0)
        listOf(codeVerifier, phoneVerifyToken, preferredLoginType).forEach(dest::writeString)
    }

    companion object {
        /**
         * 32 random bytes base64-encode to 44 characters with one padding sign, which base64Url
         * drops, so the verifier is 43 characters long.
         */
        private fun newCodeVerifier(): String = ByteArray(32).let {
            SecureRandom().nextBytes(it)
            CodeUtil.base64Url(it)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginRequest> {
            // The !! reads throw NullPointerException if a required string comes back null; only
            // the last two strings may be null.
            override fun createFromParcel(source: Parcel) = LoginRequest(
                source.readString()!!, source.readString()!!, source.createStringArray()!!,
                source.readString()!!, source.readString()!!, source.readString()!!,
                source.readInt(), source.readInt() == 1, source.readInt() == 1,
                source.readString()!!, source.readString(), source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<LoginRequest>(size)
        }
    }
}
