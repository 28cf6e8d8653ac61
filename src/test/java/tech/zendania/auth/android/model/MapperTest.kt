/*
 * Checks the mapping from decoded server options to the FIDO2 creation and request options.
 * Base64url fields become bytes, and names and ids pass through. Of the algorithms offered, only
 * -7 is kept, user verification method reporting is switched on, and an attachment string the
 * FIDO2 library does not know makes the mapping throw.
 */
package tech.zendania.auth.android.model

import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zendania.auth.android.model.PublicKeyWrapper.PublicKey
import tech.zendania.auth.android.model.auth.AssertionOptionsPublicKey

@RunWith(RobolectricTestRunner::class)
class MapperTest {

    private val options = PublicKey(
        authenticatorSelection = PublicKey.AuthenticatorSelection(
            authenticatorAttachment = "platform", residentKey = "required"
        ),
        challenge = "-_8B",
        pubKeyCredParams = listOf(PublicKey.PubKeyCredParam(-7, "public-key"), PublicKey.PubKeyCredParam(-8, "public-key")),
        rp = PublicKey.Rp("example.com", "Example"),
        user = PublicKey.User(displayName = "Ada L", id = "_w", name = "ada")
    )

    @Test
    fun creationOptionsDecodeBase64urlAndLeaveOutEdDsa() {
        val mapped = options.toPublicKeyCredentialCreation()

        // '-' 62, '_' 63, '8' 60 and 'B' 1 give the bits 111110 111111 111100 000001, which
        // regroup into the bytes FB FF 01.
        assertArrayEquals(byteArrayOf(0xFB.toByte(), 0xFF.toByte(), 0x01), mapped.challenge)
        assertArrayEquals(byteArrayOf(0xFF.toByte()), mapped.user.id)
        assertEquals("ada", mapped.user.name)
        assertEquals("Ada L", mapped.user.displayName)
        assertEquals("example.com", mapped.rp.id)
        assertEquals("Example", mapped.rp.name)
        // Of the two parameters given, -8 is dropped and only -7 reaches the FIDO2 options.
        assertEquals(listOf(-7), mapped.parameters.map { it.algorithmIdAsInteger })
        assertEquals(Attachment.PLATFORM, mapped.authenticatorSelection!!.attachment)
        assertEquals(ResidentKeyRequirement.RESIDENT_KEY_REQUIRED, mapped.authenticatorSelection!!.residentKeyRequirement)
        // The mapping requests the extension on its own, since the server options given here carry
        // no extensions.
        assertTrue(mapped.authenticationExtensions!!.userVerificationMethodExtension!!.uvm)
    }

    @Test
    fun attachmentThePlatformDoesNotKnowFailsTheMapping() {
        // "watch" is no attachment value the FIDO2 library knows, so the mapping throws rather
        // than skipping the selection.
        val watch = options.copy(authenticatorSelection = options.authenticatorSelection.copy(authenticatorAttachment = "watch"))

        assertThrows(Attachment.UnsupportedAttachmentException::class.java) { watch.toPublicKeyCredentialCreation() }
    }

    @Test
    fun requestOptionsCarryChallengeAndRpId() {
        // The second constructor argument is the rp id.
        val mapped = AssertionOptionsPublicKey("_w", "example.com").toPublicKeyCredentialRequest()

        assertArrayEquals(byteArrayOf(0xFF.toByte()), mapped.challenge)
        assertEquals("example.com", mapped.rpId)
    }
}
