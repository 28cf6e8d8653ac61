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
    val allowCredentials: List<Pair<String, String>> = emptyList()
)
