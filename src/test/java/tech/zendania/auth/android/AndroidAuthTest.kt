package tech.zendania.auth.android

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.zendania.auth.android.proxy.WebAuthnProxy.Companion.toBase64
import tech.zendania.auth.android.stubs.AuthServerStandIn
import tech.zendania.auth.android.stubs.Authenticator
import tech.zendania.auth.android.stubs.runAnswering

@RunWith(RobolectricTestRunner::class)
class AndroidAuthTest {
    private val server = AuthServerStandIn("ada")
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val auth = AndroidAuth(activity, server.url, server.url, OkHttpClient())
    private val phone = Authenticator()

    /**
     * Answers the last launched prompt with RESULT_OK but an empty intent, so the result carries
     * no credential extra.
     */
    private val noCredentialExtra = { activity: Activity ->
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, Intent())
    }

    private fun register() = runAnswering(activity, phone::approve) { auth.register() }.getOrThrow()

    @After
    fun stopServer() = server.close()

    @Test
    fun registerReturnsTheServersMapForTheNewPasskey() {
        val map = register()

        // The server reports the id that the authenticator stored for rp id localhost, in the same
        // unpadded base64url that toBase64 gives.
        val credentialId = phone.passkeys.getValue("localhost").credentialId.toBase64()
        assertEquals(mapOf("status" to "ok", "user" to "ada", "credentialId" to credentialId), map)
    }

    @Test
    fun authAfterRegistrationReturnsOk() {
        register()

        assertEquals("ok", runAnswering(activity, phone::approve) { auth.auth() }.getOrThrow()!!["status"])
    }

    @Test
    fun registrationPromptDeclinedOrWithoutCredentialIsCancelled() {
        val declined = runAnswering(activity, phone::decline) { auth.register() }
        val noCredential = runAnswering(activity, noCredentialExtra) { auth.register() }

        assertEquals("Registration Canceled", declined.exceptionOrNull()!!.message)
        assertEquals("Error with the credentials", noCredential.exceptionOrNull()!!.message)
    }

    @Test
    fun signInIsCancelledWithoutCredentialOrWithTheAuthenticatorsError() {
        // Registering first switches the server to assertion options and gives the authenticator
        // its passkey.
        register()

        val noCredential = runAnswering(activity, noCredentialExtra) { auth.auth() }
        // A fresh Authenticator holds no passkey for localhost, so it answers with a not-allowed
        // error response, and the exception carries that response's message.
        val otherPhone = runAnswering(activity, Authenticator()::approve) { auth.auth() }

        assertEquals("Error Authentication", noCredential.exceptionOrNull()!!.message)
        assertTrue(otherPhone.exceptionOrNull()!!.message!!.contains("No passkey for localhost on this device"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun clientUrlThatIsNoUrlThrows() {
        // Only the client URL is malformed; the service URL still points at the running server.
        val noUrl = AndroidAuth(activity, "no url", server.url, OkHttpClient())

        runAnswering(activity, phone::approve) { noUrl.register() }.getOrThrow()
    }
}
