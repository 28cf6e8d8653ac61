/*
 * Serializable registration credential whose response nests the client data and attestation
 * strings.
 */
package tech.zendania.auth.android.model.register

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationPublicKey(
    val id: String,
    val rawId: String,
    val type: String = "public-key",
    val response: Response,
) {
    /**
     * SerialName fixes the JSON keys, so renaming these properties keeps the wire format.
     */
    @Serializable
    data class Response(
        @SerialName("clientDataJSON") val clientDataJSON: String,
        @SerialName("attestationObject") val attestationObject: String,
    )
}
