/*
 * Holds the JSON body of a WebAuthn credential creation request, whose single "publicKey" object
 * carries the challenge, relying party, user, allowed algorithms and authenticator preferences.
 * kotlinx.serialization maps each property to the key named in its SerialName. Every property has
 * a default, so an absent key decodes to an empty string, zero, false or an empty list rather than
 * failing.
 */
package tech.zendania.auth.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outer object whose only key is "publicKey".
 */
@Serializable
data class PublicKeyWrapper(
    @SerialName("publicKey")
    val publicKey: PublicKey = PublicKey()
) {
        /**
         * The challenge is kept as a plain string and is not decoded here.
         */
        @Serializable
    data class PublicKey(
        @SerialName("authenticatorSelection")
        val authenticatorSelection: AuthenticatorSelection = AuthenticatorSelection(),
        @SerialName("challenge")
        val challenge: String = "",
        @SerialName("excludeCredentials")
        val excludeCredentials: List<PubKeyCredParam> = listOf(),
        @SerialName("pubKeyCredParams")
        val pubKeyCredParams: List<PubKeyCredParam> = listOf(),
        @SerialName("rp")
        val rp: Rp = Rp(),
        @SerialName("user")
        val user: User = User()
    ) {
                /**
                 * The requireResidentKey flag and the residentKey string are separate fields, each
                 * taken as sent.
                 */
                @Serializable
        data class AuthenticatorSelection(
            @SerialName("authenticatorAttachment")
            val authenticatorAttachment: String = "",
            @SerialName("requireResidentKey")
            val requireResidentKey: Boolean = false,
            @SerialName("residentKey")
            val residentKey: String = ""
        )

                /**
                 * The alg value is an integer algorithm identifier and defaults to 0 when missing.
                 */
                @Serializable
        data class PubKeyCredParam(
            @SerialName("alg")
            val alg: Int = 0,
            @SerialName("type")
            val type: String = ""
        )

                @Serializable
        data class Rp(
            @SerialName("id")
            val id: String = "",
            @SerialName("name")
            val name: String = ""
        )

                /**
                 * The user id is held as text, in the form it arrives in the JSON.
                 */
                @Serializable
        data class User(
            @SerialName("displayName")
            val displayName: String = "",
            @SerialName("id")
            val id: String = "",
            @SerialName("name")
            val name: String = ""
        )
    }
}
