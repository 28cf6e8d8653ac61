// Stand-in for the auth server, a sign-in service that is not rebuilt here: a plain JDK HttpServer
// on 127.0.0.1 (port chosen at start) for one user, serving the four paths that the library calls
// from its own state: the last challenge issued, the registered passkey, the last ceremony's outcome.
// It checks the client data's type and challenge and the passkey's ids; it verifies no signature.
package tech.zendania.auth.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AuthServerStandIn(private val userName: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val userId = randomBase64url()
    private var challenge: String? = null
    private var passkeyId: String? = null
    private var outcome = emptyMap<String, String>()

    /** What an app passes as both clientUrl and serviceUrl. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/oidc/authenticate/") { exchange ->
            if (exchange.requestHeaders.getFirst("ZENDANIA-PLATFORM") != "app") {
                exchange.reply(403, JsonObject(emptyMap()))
            } else {
                exchange.reply(200, buildJsonObject { put("publicKey", options(randomBase64url().also { challenge = it })) })
            }
        }
        server.createContext("/fido2/reg_complete/") { exchange ->
            exchange.complete("webauthn.create") { id, _ -> passkeyId = id; null }
        }
        server.createContext("/fido2/complete_auth/") { exchange ->
            exchange.complete("webauthn.get") { id, response ->
                when {
                    id != passkeyId -> "unknown credential"
                    response["userHandle"]?.jsonPrimitive?.content != userId -> "userHandle is not the user's id"
                    else -> null
                }
            }
        }
        server.createContext("/back_to_client/") { exchange ->
            exchange.reply(200, JsonObject(outcome.mapValues { JsonPrimitive(it.value) }))
        }
        server.start()
    }

    /** Creation options while no passkey is registered, assertion options once one is. */
    private fun options(challenge: String) = buildJsonObject {
        put("challenge", challenge)
        if (passkeyId == null) {
            putJsonObject("rp") { put("id", RP_ID); put("name", "Zendania") }
            putJsonObject("user") { put("id", userId); put("name", userName); put("displayName", userName) }
            putJsonArray("pubKeyCredParams") {
                listOf(-7, -8, -257).forEach { alg -> addJsonObject { put("type", "public-key"); put("alg", alg) } }
            }
            putJsonObject("authenticatorSelection") { put("authenticatorAttachment", "platform"); put("residentKey", "required") }
            putJsonArray("excludeCredentials") {}
            put("attestation", "none")
        } else {
            put("rpId", RP_ID)
            putJsonArray("allowCredentials") { addJsonObject { put("type", "public-key"); put("id", passkeyId) } }
            put("userVerification", "preferred")
        }
        put("timeout", 60000)
    }

    /** Checks a posted credential's client data, then [check] of its id and response; records the outcome. */
    private fun HttpExchange.complete(type: String, check: (String, JsonObject) -> String?) {
        val credential = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject
        val id = credential.getValue("id").jsonPrimitive.content
        val response = credential.getValue("response").jsonObject
        val clientData = Json.parseToJsonElement(
            Base64.getUrlDecoder().decode(response.getValue("clientDataJSON").jsonPrimitive.content).decodeToString()
        ).jsonObject
        val why = when {
            clientData["type"]?.jsonPrimitive?.content != type -> "client data type is not $type"
            clientData["challenge"]?.jsonPrimitive?.content != challenge -> "not the challenge issued"
            else -> check(id, response)
        }
        challenge = null
        outcome = if (why == null) mapOf("status" to "ok", "user" to userName, "credentialId" to id)
        else mapOf("status" to "failed", "message" to why)
        reply(200, buildJsonObject { put("status", outcome.getValue("status")); put("message", why ?: "") })
    }

    private fun HttpExchange.reply(code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val RP_ID = "localhost"
        fun randomBase64url(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))
    }
}
