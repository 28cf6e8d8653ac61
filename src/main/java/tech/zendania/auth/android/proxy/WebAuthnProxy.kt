/*
 * Bridges the FIDO2 API to coroutines. Each suspend entry point asks the Fido2ApiClient for a
 * pending intent, launches it through the activity's result registry, and suspends until the
 * result callback resumes or cancels the continuation. Registration and sign-in follow the same
 * path but use different registry keys, option types and expected response types. The result bytes
 * are deserialized into a PublicKeyCredential, and its binary fields are encoded as unpadded
 * URL-safe Base64 for the model objects.
 */
package tech.zendania.auth.android.proxy

import android.app.Activity
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.resume
import tech.zendania.auth.android.model.auth.AuthenticationPublicKey
import tech.zendania.auth.android.model.register.RegistrationPublicKey

/**
 * The activity must be a ComponentActivity, because both flows cast it to reach its
 * activityResultRegistry; any other Activity fails with a ClassCastException at that cast.
 */
class WebAuthnProxy(private val activity: Activity) {

    private val fidoClient: Fido2ApiClient = Fido.getFido2ApiClient(activity)

    internal suspend fun registerUser(
        creationOptions: PublicKeyCredentialCreationOptions
    ): RegistrationPublicKey {
        // If the task fails, await throws here, before any launcher is registered, so there is
        // nothing to clean up.
        val intent = fidoClient.getRegisterPendingIntent(creationOptions).await()

        // Declared outside the lambda so that both the cancellation handler and the trailing also
        // block can unregister the launcher created inside it.
        lateinit var launcher: ActivityResultLauncher<IntentSenderRequest>
        return suspendCancellableCoroutine { continuation ->
            val registry = (activity as ComponentActivity).activityResultRegistry
            // Registering by key with the registry, rather than through registerForActivityResult,
            // lets this run after the activity is created; the key links the launched request to
            // this callback.
            launcher = registry.register(
                REGISTRATION_CODE,
                ActivityResultContracts.StartIntentSenderForResult(),
                handleRegistrationResult(continuation)
            )

            // Starts the system FIDO UI; the coroutine stays suspended until the callback resumes
            // or cancels the continuation.
            launcher.launch(IntentSenderRequest.Builder(intent).build())
            // Handles the case where the caller's coroutine is cancelled before any result
            // arrives, so the registered callback is removed.
            continuation.invokeOnCancellation { launcher.unregister() }
        }.also { launcher.unregister() }
    }

    private fun handleRegistrationResult(
        continuation: CancellableContinuation<RegistrationPublicKey>
    ): (ActivityResult) -> Unit = { result: ActivityResult ->
        val bytes = result.data?.getByteArrayExtra(
            Fido.FIDO2_KEY_CREDENTIAL_EXTRA
        )
        when {
            // The result code is checked first, so a user who backs out is reported as cancelled
            // even if the intent carried data.
            result.resultCode != Activity.RESULT_OK -> {
                continuation.cancel(Throwable("Registration Canceled"))
            }
            bytes == null -> {
                continuation.cancel(Throwable("Error with the credentials"))
            }
            else -> {
                // The credential's response is either an error response or the attestation
                // response expected here.
                val credential = PublicKeyCredential.deserializeFromBytes(bytes)
                when (credential.response) {
                    is AuthenticatorErrorResponse -> {
                        continuation.cancel(Throwable(credential.response.toString()))
                    }
                    else -> {
                        val response =
                            credential.response as AuthenticatorAttestationResponse
                        val clientDataJSON = response.clientDataJSON.toBase64()
                        val attestationObject = response.attestationObject.toBase64()
                        val rawId = credential.rawId.toBase64()
                        // Both id and rawId carry the same encoded raw credential id, matching the
                        // WebAuthn JSON form, where id is the base64url form of rawId.
                        val publicKey = RegistrationPublicKey(
                            id = rawId,
                            rawId = rawId,
                            response = RegistrationPublicKey.Response(
                                clientDataJSON,
                                attestationObject
                            )
                        )
                        continuation.resume(publicKey)
                    }
                }
            }
        }
    }

    internal suspend fun signInUser(
        requestOptions: PublicKeyCredentialRequestOptions
    ): AuthenticationPublicKey {
        // This is the sign-in counterpart of registerUser, with the same launch, suspend and
        // unregister sequence.
        val intent = fidoClient.getSignPendingIntent(requestOptions).await()

        lateinit var launcher: ActivityResultLauncher<IntentSenderRequest>
        return suspendCancellableCoroutine { continuation ->
            val registry = (activity as ComponentActivity).activityResultRegistry

            launcher = registry.register(
                SIGN_IN_CODE,
                ActivityResultContracts.StartIntentSenderForResult(),
                handleSignInResult(continuation)
            )

            launcher.launch(IntentSenderRequest.Builder(intent).build())
            continuation.invokeOnCancellation { launcher.unregister() }
        }.also { launcher.unregister() }
    }

    private fun handleSignInResult(
        continuation: CancellableContinuation<AuthenticationPublicKey>
    ): (ActivityResult) -> Unit = { result ->
        val bytes = result.data?.getByteArrayExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA)

        when {
            result.resultCode != Activity.RESULT_OK -> {
                continuation.cancel(Throwable("Registration Canceled"))
            }
            bytes == null -> {
                continuation.cancel(Throwable("Error Authentication"))
            }
            else -> {
                val credential = PublicKeyCredential.deserializeFromBytes(bytes)

                when (credential.response) {
                    is AuthenticatorErrorResponse -> {
                        continuation.cancel(Throwable(credential.response.toString()))
                    }
                    else -> {
                        val response =
                            credential.response as AuthenticatorAssertionResponse
                        val rawId = credential.rawId.toBase64()
                        val publicKey = AuthenticationPublicKey(
                            id = rawId,
                            rawId = rawId,
                            response = AuthenticationPublicKey.Response(
                                userHandle = response.userHandle?.toBase64(),
                                authenticatorData = response.authenticatorData.toBase64(),
                                signature = response.signature.toBase64(),
                                clientDataJSON = response.clientDataJSON.toBase64()
                            )
                        )
                        continuation.resume(publicKey)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These are the registry keys for the two flows; they must differ so that one flow's
         * callback does not receive the other's results.
         */
        private const val REGISTRATION_CODE = "registerUserCode"
        private const val SIGN_IN_CODE = "SignInUserCode"

        /**
         * This produces base64url without padding or line breaks. For example, the single byte
         * 0xFF encodes as "_w" instead of the standard "/w==".
         */
        private const val BASE64_FLAG = Base64.NO_PADDING or
            Base64.URL_SAFE or
            Base64.NO_WRAP

        fun ByteArray.toBase64(): String = Base64.encodeToString(this, BASE64_FLAG)
        /**
         * Uses the same flags as toBase64, so it reverses that encoding.
         */
        fun String.decodeBase64(): ByteArray = Base64.decode(this, BASE64_FLAG)
    }
}
