/*
 * Runs each WebAuthn ceremony end to end: fetch options from the server, map them to Play Services
 * FIDO2 options, let the proxy drive the authenticator, post its response back, then return what
 * backToClient yields. register and auth keep the same order and differ only in endpoints and
 * option types.
 */
package tech.zendania.auth.android

import tech.zendania.auth.android.http.WebAuthnHttp
import tech.zendania.auth.android.model.toPublicKeyCredentialCreation
import tech.zendania.auth.android.model.toPublicKeyCredentialRequest
import tech.zendania.auth.android.model.auth.AuthenticationPublicKey
import tech.zendania.auth.android.model.auth.PublicKeyAssertionWrapper
import tech.zendania.auth.android.model.register.RegistrationPublicKey
import tech.zendania.auth.android.proxy.WebAuthnProxy

class WebauthnRepository(
    private val webAuthnProxy: WebAuthnProxy,
    private val webAuthnHttp: WebAuthnHttp,
) {

    internal suspend fun register(): Map<String, Any?>? {
        val creationOptions = webAuthnHttp.getPublicKey().publicKey.toPublicKeyCredentialCreation()
        // backToClient runs only after verifyRegistration returns, and its map, possibly null,
        // becomes this method's result.
        return webAuthnProxy.registerUser(creationOptions).let {registrationResponse->
            webAuthnHttp.verifyRegistration(registrationResponse)
            webAuthnHttp.backToClient()
        }
    }

    internal suspend fun auth(): Map<String, Any?>? {
        return webAuthnHttp.getPublicKeyAuth().publicKey.toPublicKeyCredentialRequest().let { publicKeyRequest ->
             webAuthnProxy.signInUser(publicKeyRequest).let { signInResponse ->
                 webAuthnHttp.auth(signInResponse)
                 webAuthnHttp.backToClient()
             }
        }
    }

}
