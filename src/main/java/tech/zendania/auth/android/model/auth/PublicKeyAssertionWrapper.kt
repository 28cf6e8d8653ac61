package tech.zendania.auth.android.model.auth

import kotlinx.serialization.Serializable

/** Wrapper holding the `publicKey` assertion options object. */
@Serializable
internal data class PublicKeyAssertionWrapper(
    val publicKey: AssertionOptionsPublicKey
)
