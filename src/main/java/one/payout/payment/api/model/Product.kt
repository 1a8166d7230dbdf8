/*
 * Immutable product line with a name, a unit price and a quantity.
 */
package one.payout.payment.api.model

data class Product(
    val name: String,
    val unitPrice: Int,
    val quantity: Int
)
