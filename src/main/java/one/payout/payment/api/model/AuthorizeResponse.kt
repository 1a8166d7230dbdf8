/*
 * Holds the token and integer validFor from the authorize call.
 */
package one.payout.payment.api.model

data class AuthorizeResponse(
    val token: String,
    val validFor: Int,
)
