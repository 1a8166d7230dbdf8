package one.payout.payment.impl.model

/**
 * Holds client credentials; log it through toLogString only.
 */
internal data class AuthorizeRequest(
    val clientId: String,
    val clientSecret: String
) {
    // Masks the secret so the request can be logged safely.
    fun toLogString(): String = "AuthorizeRequest(clientId=$clientId, clientSecret=*****)"
}
