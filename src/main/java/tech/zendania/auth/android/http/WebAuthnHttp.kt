/*
 * Fetches WebAuthn challenge data from the client base URL and posts verification payloads to the
 * service base URL. Each method builds an OkHttp request and suspends on executeAsync until the
 * response arrives. It then parses the body on Dispatchers.IO inside use, so the response is
 * closed even if parsing throws. The shared OkHttpClient's configuration applies to every call.
 */
package tech.zendania.auth.android.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.executeAsync
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import tech.zendania.auth.android.model.PublicKeyWrapper
import tech.zendania.auth.android.model.auth.AuthenticationPublicKey
import tech.zendania.auth.android.model.auth.PublicKeyAssertionWrapper
import tech.zendania.auth.android.model.register.RegistrationPublicKey
import tech.zendania.auth.android.model.register.RegistrationVerifyResponseApi

class WebAuthnHttp(
    val client: OkHttpClient,
    private val clientUrl: String,
    private val serviceUrl: String
) {

    /**
     * Content-Type for both POST bodies; the charset matches the UTF-8 bytes that toRequestBody
     * makes from a String.
     */
    private val jsonContent = "application/json; charset=utf-8".toMediaType()

    internal suspend fun getPublicKey(): PublicKeyWrapper {
        val request = Request.Builder()
            .url("$clientUrl$PUBLIC_KEY_PATH".toHttpUrl())
            .addHeader("ZENDANIA-PLATFORM", "app")
            .get()
            .build()

        // Reading the body blocks, hence the switch to Dispatchers.IO; toHttpUrl above throws
        // IllegalArgumentException if the joined string is not a valid http or https URL.
        return client.newCall(request).executeAsync()
            .use { response ->
                withContext(Dispatchers.IO) { response.readPublicKeyWrapper() }
            }
    }

    /**
     * Sends the same GET as getPublicKey; only the parser differs, so the method the caller picks
     * decides how the body is read.
     */
    internal suspend fun getPublicKeyAuth(): PublicKeyAssertionWrapper {
        val request = Request.Builder()
            .url("$clientUrl$PUBLIC_KEY_PATH".toHttpUrl())
            .addHeader("ZENDANIA-PLATFORM", "app")
            .get()
            .build()

        return client.newCall(request).executeAsync()
            .use { response ->
                withContext(Dispatchers.IO) { response.readPublicKeyAssertionWrapper() }
            }
    }

    internal suspend fun verifyRegistration(
        registrationPublicKey: RegistrationPublicKey
    ): RegistrationVerifyResponseApi {
        // Default Json configuration, so properties still holding their default values are left
        // out of the body.
        val requestBody = Json.encodeToString(registrationPublicKey)

        val request = Request.Builder().url("$serviceUrl$VERIFY_REGISTRATION_PATH".toHttpUrl())
            .post(requestBody.toRequestBody(jsonContent))
            .build()

        val call = client.newCall(request)
        return call.executeAsync().use { response ->
            withContext(Dispatchers.IO) { response.readRegistrationVerifyResponse() }
        }
    }

    internal suspend fun auth(
        authenticationPublicKey: AuthenticationPublicKey
    ): RegistrationVerifyResponseApi {
        val requestBody = Json.encodeToString(authenticationPublicKey)

        val request = Request.Builder()
            .url("$serviceUrl$VERIFY_AUTH_PATH".toHttpUrl())
            .post(requestBody.toRequestBody(jsonContent))
            .build()

        val call = client.newCall(request)
        // Returns the same type as verifyRegistration but parses with its own reader.
        return call.executeAsync().use { response ->
            withContext(Dispatchers.IO) { response.readAuthVerifyResponse() }
        }
    }

    internal suspend fun backToClient(
    ): Map<String, String> {
        // Unlike the challenge requests, this GET carries no ZENDANIA-PLATFORM header.
        val request = Request.Builder()
            .url("$serviceUrl$BACK_TO_CLIENT_PATH".toHttpUrl())
            .get()
            .build()

        val call = client.newCall(request)
        return call.executeAsync().use { response ->
            withContext(Dispatchers.IO) { response.readBackToClientMap() }
        }
    }

    companion object {
        /**
         * Paths are appended directly to the base URLs, so bases are expected without a trailing
         * slash.
         */
        const val PUBLIC_KEY_PATH = "/oidc/authenticate/"
        const val VERIFY_REGISTRATION_PATH = "/fido2/reg_complete/"
        const val VERIFY_AUTH_PATH = "/fido2/complete_auth/"
        const val BACK_TO_CLIENT_PATH = "/back_to_client/"
    }

}
