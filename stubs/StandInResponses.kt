// Part of the FIDO2 stand-in (see Fido2StandIn.kt): the authenticator's responses, whose
// constructors are package-private in play-services-fido, so this object lives in their package.
package com.google.android.gms.fido.fido2.api.common

object StandInResponses {
    fun attestation(keyHandle: ByteArray, clientDataJSON: ByteArray, attestationObject: ByteArray) =
        AuthenticatorAttestationResponse(keyHandle, clientDataJSON, attestationObject, arrayOf("internal"))

    fun assertion(keyHandle: ByteArray, clientDataJSON: ByteArray, authenticatorData: ByteArray, signature: ByteArray, userHandle: ByteArray) =
        AuthenticatorAssertionResponse(keyHandle, clientDataJSON, authenticatorData, signature, userHandle)

    fun notAllowed(message: String) = AuthenticatorErrorResponse(ErrorCode.NOT_ALLOWED_ERR.code, message, 0)
}
