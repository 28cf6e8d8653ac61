// Stand-in for Play Services' FIDO2 service and the phone's authenticator (a device), under
// Robolectric: ShadowFido2ApiClient (listed in robolectric.properties) replaces only the calls to the
// service and hands back the prompt as a PendingIntent that carries the options; Authenticator is
// the user answering that prompt, approve or decline; runAnswering is the host app's part.
package tech.zendania.auth.android.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.StandInResponses
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboIntentSender

private const val REGISTER = "fido2.register"
private const val SIGN = "fido2.sign"
private const val OPTIONS = "options"

@Implements(Fido2ApiClient::class)
class ShadowFido2ApiClient {
    @Implementation
    fun getRegisterPendingIntent(options: PublicKeyCredentialCreationOptions) = prompt(REGISTER, options.serializeToBytes())

    @Implementation
    fun getSignPendingIntent(options: PublicKeyCredentialRequestOptions) = prompt(SIGN, options.serializeToBytes())

    /**
     * The real client hands back a PendingIntent for the Play Services prompt; this one only wraps
     * a plain action and the serialized options, which Authenticator.approve reads back.
     */
    private fun prompt(action: String, options: ByteArray): Task<PendingIntent> = Tasks.forResult(
        PendingIntent.getActivity(
            RuntimeEnvironment.getApplication(), 0, Intent(action).putExtra(OPTIONS, options),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    )
}

/** The phone's authenticator: its passkeys by rp id. */
class Authenticator {
    class Passkey(val credentialId: ByteArray, val userId: ByteArray)

    val passkeys = mutableMapOf<String, Passkey>()
    private var counter = 0

    /** The user approves the prompt last launched in [activity]. */
    fun approve(activity: Activity) {
        val request = shadowOf(activity).lastIntentSenderRequest
        val prompt = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val options = prompt.getByteArrayExtra(OPTIONS)!!
        val credential = if (prompt.action == REGISTER) register(PublicKeyCredentialCreationOptions.deserializeFromBytes(options))
        else sign(PublicKeyCredentialRequestOptions.deserializeFromBytes(options))
        shadowOf(activity).callOnActivityResult(
            request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA, credential.serializeToBytes())
        )
    }

    /** The user dismisses the prompt. */
    fun decline(activity: Activity) =
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)

    private fun register(options: PublicKeyCredentialCreationOptions): PublicKeyCredential {
        val passkey = Passkey(ByteArray(16).also(SecureRandom()::nextBytes), options.user.id)
        passkeys[options.rp.id] = passkey
        val clientData = clientData("webauthn.create", options.challenge, options.rp.id)
        // A real attestation object is CBOR-encoded; these plain text bytes are not, so anything
        // that parses attestationObject would fail on them.
        return credential(passkey, StandInResponses.attestation(passkey.credentialId, clientData, "fmt=none".toByteArray()))
    }

    private fun sign(options: PublicKeyCredentialRequestOptions): PublicKeyCredential {
        val passkey = passkeys[options.rpId]
            ?: return credential(null, StandInResponses.notAllowed("No passkey for ${options.rpId} on this device"))
        val clientData = clientData("webauthn.get", options.challenge, options.rpId)
        // rp id hash, flags (user present and verified), signature counter
        val authenticatorData = ByteBuffer.allocate(37).put(sha256(options.rpId.toByteArray())).put(0x05).putInt(++counter).array()
        val signature = sha256(authenticatorData + sha256(clientData))
        return credential(passkey, StandInResponses.assertion(passkey.credentialId, clientData, authenticatorData, signature, passkey.userId))
    }

    private fun clientData(type: String, challenge: ByteArray, rpId: String) =
        """{"type":"$type","challenge":"${base64url(challenge)}","origin":"https://$rpId"}""".toByteArray()

    private fun credential(passkey: Passkey?, response: AuthenticatorResponse) =
        PublicKeyCredential.Builder().apply {
            passkey?.let { setId(base64url(it.credentialId)); setRawId(it.credentialId) }
        }.setResponse(response).build()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun base64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * The host app's part: runs [call] on the main looper, answers its prompt with [answer] once it is
 * launched in [activity], and gives the call's result.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runAnswering(activity: Activity, answer: (Activity) -> Unit, call: suspend () -> T): Result<T> {
    val launched = shadowOf(activity).lastIntentSenderRequest
    val main = Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()
    val result = CoroutineScope(main).async { call() }
    val deadline = System.currentTimeMillis() + 20_000
    fun loopUntil(done: () -> Boolean) {
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "the call did not complete" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
    loopUntil { result.isCompleted || shadowOf(activity).lastIntentSenderRequest !== launched }
    if (!result.isCompleted) answer(activity)
    loopUntil { result.isCompleted }
    return runCatching { result.getCompleted() }
}
