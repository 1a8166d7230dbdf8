/*
 * Holds a customer's name and contact details, all as required strings.
 */
package one.payout.payment.api.model

data class Customer(
        val firstName: String,
        val lastName: String,
        val email: String,
        val phone: String
)
