/*
 * Maps a registration verification JSON reply to its status and optional message.
 */
package tech.zendania.auth.android.model.register

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Decoding fails if status is missing, while an absent message key keeps its default.
 */
@Serializable
data class RegistrationVerifyResponseApi(
    @SerialName("status") val status: String,
    @SerialName("message") val message: String? = ""
)
