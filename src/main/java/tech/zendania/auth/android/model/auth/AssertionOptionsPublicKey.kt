package tech.zendania.auth.android.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decodes JSON key "rpId"; a missing allowCredentials decodes as empty.
 */
@Serializable
data class AssertionOptionsPublicKey(
    val challenge: String,
    @SerialName("rpId") val relyingPartyId: String,
    val allowCredentials: List<CredentialDescriptor> = emptyList()
) {
    /** A WebAuthn credential descriptor: `{"type": "public-key", "id": <base64url credential id>}`. */
    @Serializable
    data class CredentialDescriptor(val type: String, val id: String)
}
