package tech.zendania.auth.android.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "public-key" default is left out of encoded JSON unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class AuthenticationPublicKey(
    @SerialName("id")
    val id: String,
    @SerialName("rawId")
    val rawId: String,
    @SerialName("type")
    val type: String = "public-key",
    @SerialName("response")
    val response: Response
) {
    /**
     * Each property is read and written under its WebAuthn key, so renaming a property leaves the
     * JSON unchanged.
     */
    @Serializable
    data class Response(
        @SerialName("userHandle")
        val userHandle: String?,
        @SerialName("authenticatorData")
        val authenticatorData: String?,
        @SerialName("signature")
        val signature: String,
        @SerialName("clientDataJSON")
        val clientDataJSON: String
    )
}
