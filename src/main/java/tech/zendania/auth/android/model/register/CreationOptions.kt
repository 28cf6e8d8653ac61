/*
 * Models credential-creation options in the WebAuthn JSON shape, decoded with
 * kotlinx.serialization into nested relying-party, user, algorithm and authenticator types.
 */
package tech.zendania.auth.android.model.register

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName keys map short JSON names such as "rp" and "pubKeyCredParams" onto more readable
 * property names.
 */
@Serializable
data class CreationOptions(
    val challenge: String,
    @SerialName("rp") val relyingParty: RelyingParty,
    val user: User,
    val timeout: String,
    val attestation: String,
    @SerialName("pubKeyCredParams") val publicKeys: List<PublicKeyCredentials>,
    @SerialName("authenticatorSelection") val authenticator: Authenticator
) {
    @Serializable
    data class RelyingParty(
        val id: String,
        val name: String
    )

    /**
     * A missing displayName decodes to an empty string, while an explicit JSON null gives null.
     */
    @Serializable
    data class User(
        val id: String,
        val name: String,
        val displayName: String? = ""
    )

    @Serializable
    data class PublicKeyCredentials(
        val type: String,
        @SerialName("alg") val algorithm: Int
    )

    @Serializable
    data class Authenticator(
        @SerialName("authenticatorAttachment") val attachment: String,
        val residentKey: String
    )
}
