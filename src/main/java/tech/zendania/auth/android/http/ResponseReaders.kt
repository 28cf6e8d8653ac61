/*
 * Extension readers that take an OkHttp response's body as one string and decode it with the
 * lenient Json below into the model named by the return type; each one consumes the body, so call
 * only one reader per response.
 */
package tech.zendania.auth.android.http

import kotlinx.serialization.json.Json
import okhttp3.Response
import tech.zendania.auth.android.model.PublicKeyWrapper
import tech.zendania.auth.android.model.auth.PublicKeyAssertionWrapper
import tech.zendania.auth.android.model.register.RegistrationVerifyResponseApi

/** Server options carry keys that the models leave out, such as timeout and attestation. */
private val json = Json { ignoreUnknownKeys = true }

internal fun Response.readPublicKeyWrapper(): PublicKeyWrapper =
    json.decodeFromString(body.string())

internal fun Response.readPublicKeyAssertionWrapper(): PublicKeyAssertionWrapper =
    json.decodeFromString(body.string())

internal fun Response.readRegistrationVerifyResponse(): RegistrationVerifyResponseApi =
    json.decodeFromString(body.string())

/**
 * Sign-in results decode into the registration verify model, so both ceremonies share one
 * status-and-message shape.
 */
internal fun Response.readAuthVerifyResponse(): RegistrationVerifyResponseApi =
    json.decodeFromString(body.string())

/**
 * A value that is a nested object or array makes decoding throw.
 */
internal fun Response.readBackToClientMap(): Map<String, String> =
    json.decodeFromString(body.string())
