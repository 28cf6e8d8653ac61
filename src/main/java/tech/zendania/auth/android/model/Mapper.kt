/*
 * Converts server-sent WebAuthn option models into Play Services FIDO2 request objects, decoding
 * base64url fields such as challenges and user ids into raw bytes. Both creation and request
 * options ask for the user verification method extension.
 */
package tech.zendania.auth.android.model

import android.util.Base64
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticationExtensions
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import com.google.android.gms.fido.fido2.api.common.UserVerificationMethodExtension
import tech.zendania.auth.android.model.auth.AssertionOptionsPublicKey

/**
 * URL-safe alphabet with no line breaks and no '=' padding, matching WebAuthn base64url; two bytes
 * encode to three characters rather than four.
 */
private const val BASE64_FLAG = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

fun PublicKeyWrapper.PublicKey.toPublicKeyCredentialCreation(): PublicKeyCredentialCreationOptions {
    val builder = PublicKeyCredentialCreationOptions.Builder()

    builder.setChallenge(this.challenge.decodeBase64())

    // The user handle is decoded to bytes so the authenticator stores the same binary id the
    // server issued.
    val userId = this.user.id.decodeBase64()
    val userModel = PublicKeyCredentialUserEntity(userId, this.user.name, "", this.user.displayName)
    builder.setUser(userModel)

    val relyingPartyModel = PublicKeyCredentialRpEntity(this.rp.id, this.rp.name, null)
    builder.setRp(relyingPartyModel)

    // Asks the authenticator to report which user verification methods it used.
    val extensions = AuthenticationExtensions.Builder().apply {
        setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
    }.build()
    builder.setAuthenticationExtensions(extensions)

    // COSE algorithm -8 (EdDSA) is left out of the offered parameters
    this.pubKeyCredParams.filter { it.alg != -8 }
        .map { PublicKeyCredentialParameters(it.type, it.alg) }
        .also(builder::setParameters)

    this.authenticatorSelection.let { selectionCriteria ->
        AuthenticatorSelectionCriteria.Builder().apply {
            // Attachment and resident key arrive as strings from the server and are parsed into
            // the library's enum values.
            setAttachment(Attachment.fromString(selectionCriteria.authenticatorAttachment))
            setResidentKeyRequirement(ResidentKeyRequirement.fromString(selectionCriteria.residentKey))
        }.build().also(builder::setAuthenticatorSelection)
    }


    return builder.build()

}



/**
 * Builds sign-in options from only the challenge, relying party id and extension; no
 * allowed-credential list is set.
 */
fun AssertionOptionsPublicKey.toPublicKeyCredentialRequest(): PublicKeyCredentialRequestOptions {
    return PublicKeyCredentialRequestOptions.Builder().apply {
        setChallenge(this@toPublicKeyCredentialRequest.challenge.decodeBase64())
        setRpId(this@toPublicKeyCredentialRequest.relyingPartyId)
        setAuthenticationExtensions(
            AuthenticationExtensions.Builder()
                .setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
                .build()
        )
    }.build()
}

private fun ByteArray.toBase64() = Base64.encodeToString(this, BASE64_FLAG)

/**
 * Input must use the URL-safe alphabet; Base64.decode throws IllegalArgumentException on malformed
 * text, so a bad challenge or user id fails the mapping.
 */
private fun String.decodeBase64() = Base64.decode(this, BASE64_FLAG)
