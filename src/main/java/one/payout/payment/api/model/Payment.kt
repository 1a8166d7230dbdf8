/*
 * Holds a payment's status, fee, net amount and creation time; backticks allow the name object.
 */
package one.payout.payment.api.model

data class Payment(
        val createdAt: Long,
        val failureReason: String,
        val fee: Int,
        val funds: String,
        val net: Int,
        val `object`: String,
        val paymentMethod: String,
        val status: String
)
