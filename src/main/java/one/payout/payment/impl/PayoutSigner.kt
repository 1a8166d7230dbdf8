/*
 * Signs and verifies data by joining the tokens, the nonce and the current client secret with "|"
 * and hex-encoding the SHA-256 digest of that string.
 */
package one.payout.payment.impl

import java.security.MessageDigest
import one.payout.payment.api.PayoutClient

class PayoutSigner(
    private val clientSecretSupplier: PayoutClient.ClientSecretSupplier,
    private val nonceGenerator: PayoutClient.NonceGenerator,
) {
    fun sign(vararg tokens: Any): Signature {
        val nonce = nonceGenerator.generate()
        return Signature(nonce, computeSignature(*tokens, nonce, clientSecretSupplier.get()))
    }

    /**
     * Verification recomputes with the supplied nonce instead of generating one, and compares the
     * result as an exact string.
     */
    fun isSignatureValid(nonce: String, signature: String, vararg tokens: Any): Boolean =
        signature == computeSignature(*tokens, nonce, clientSecretSupplier.get())

    /**
     * For example, tokens "a", 5, nonce "n1" and secret "s" are hashed as the string "a|5|n1|s".
     */
    private fun computeSignature(vararg tokens: Any): String = tokens
        .joinToString(separator = "|")
        .getSha256Digest()
        .toHexString()

    private fun String.getSha256Digest(): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(toByteArray())
    }

    data class Signature(val nonce: String, val value: String)
}
