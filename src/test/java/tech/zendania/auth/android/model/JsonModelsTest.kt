/*
 * Checks the JSON edge of the models: the response readers accept missing and unknown fields, a
 * verify response without status is rejected, credentials serialize under their WebAuthn keys, the
 * user's display name tells absent from null, and base64url drops padding. serverAnswers wraps a
 * body in a minimal 200 OkHttp response, so the readers run without a network.
 */
package tech.zendania.auth.android.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zendania.auth.android.http.readPublicKeyAssertionWrapper
import tech.zendania.auth.android.http.readPublicKeyWrapper
import tech.zendania.auth.android.http.readRegistrationVerifyResponse
import tech.zendania.auth.android.model.auth.AuthenticationPublicKey
import tech.zendania.auth.android.model.register.CreationOptions
import tech.zendania.auth.android.model.register.RegistrationPublicKey
import tech.zendania.auth.android.proxy.WebAuthnProxy.Companion.decodeBase64
import tech.zendania.auth.android.proxy.WebAuthnProxy.Companion.toBase64

@RunWith(RobolectricTestRunner::class)
class JsonModelsTest {

    private fun serverAnswers(body: String) = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body(body.toResponseBody())
        .build()

    @Test
    fun optionsThatLackFieldsStillDecode() {
        // An empty object decodes to the all-default wrapper, so every field the reader needs has
        // a default.
        assertEquals(PublicKeyWrapper(), serverAnswers("{}").readPublicKeyWrapper())

        // timeout and attestation have no model field; the reader's ignoreUnknownKeys lets them
        // pass.
        val options = serverAnswers("""{"publicKey":{"challenge":"c","timeout":60000,"attestation":"none"}}""")
            .readPublicKeyWrapper().publicKey
        assertEquals("c", options.challenge)
        assertEquals(PublicKeyWrapper.PublicKey.Rp(), options.rp)
        assertEquals(emptyList<Any>(), options.pubKeyCredParams)
    }

    @Test
    fun assertionOptionsReadRpIdAndTakeMissingAllowCredentialsAsEmpty() {
        val options = serverAnswers("""{"publicKey":{"challenge":"c","rpId":"example.com","userVerification":"required"}}""")
            .readPublicKeyAssertionWrapper().publicKey

        // The JSON key rpId lands in relyingPartyId, so the model maps that name.
        assertEquals("example.com", options.relyingPartyId)
        assertEquals(emptyList<Any>(), options.allowCredentials)
    }

    @Test
    fun verifyResponseWithoutStatusFails() {
        // A body without status throws rather than decoding to a default status, so status has no
        // default in the verify model.
        assertThrows(SerializationException::class.java) {
            serverAnswers("""{"message":"no status"}""").readRegistrationVerifyResponse()
        }
    }

    @Test
    fun credentialsWriteTheirWebAuthnKeysAndLeaveTheDefaultTypeOut() {
        // Plain Json leaves encodeDefaults off, so a field still holding its default value, such
        // as type here, is not written.
        val assertion = Json.parseToJsonElement(Json.encodeToString(
            AuthenticationPublicKey("i", "i", response = AuthenticationPublicKey.Response(null, "a", "s", "cd"))
        )).jsonObject
        val attestation = Json.parseToJsonElement(Json.encodeToString(
            RegistrationPublicKey("i", "i", response = RegistrationPublicKey.Response("cd", "ao"))
        )).jsonObject

        assertEquals("cd", assertion["response"]!!.jsonObject["clientDataJSON"]!!.jsonPrimitive.content)
        assertFalse("type" in assertion)
        assertFalse("type" in attestation)
    }

    @Test
    fun displayNameIsEmptyWhenAbsentAndNullWhenNull() {
        // An absent displayName takes the default empty string, while an explicit null stays null.
        assertEquals("", Json.decodeFromString<CreationOptions.User>("""{"id":"u","name":"ada"}""").displayName)
        assertNull(Json.decodeFromString<CreationOptions.User>("""{"id":"u","name":"ada","displayName":null}""").displayName)
    }

    @Test
    fun base64urlHasNoPaddingAndDecodesBack() {
        // 0xFF is 11111111; base64url writes its first six bits as '_' (63) and the last two,
        // filled with zeros to 110000, as 'w' (48), and leaves out the '==' padding.
        assertEquals("_w", byteArrayOf(0xFF.toByte()).toBase64())
        assertArrayEquals(byteArrayOf(0xFF.toByte()), "_w".decodeBase64())
    }
}
