/*
 * Holds the data for a checkout request and rejects inconsistent combinations when it is built:
 * the amount must match the products, and storing the card, a remembered token and a recurrent
 * token exclude one another.
 */
package one.payout.payment.api.model

import one.payout.payment.api.model.CreateCheckoutRequest.StoreCardMode.NO_STORE

data class CreateCheckoutRequest @JvmOverloads constructor(
        val amount: Int,
        val currency: String,
        val customer: Customer,
        val billingAddress: Address,
        val shippingAddress: Address,
        val products: List<Product>,
        val externalId: String,
        val idempotencyKey: String?,
        val metadata: Any?,
        val redirectUrl: String,
        val storeCardMode: StoreCardMode = NO_STORE,
        val rememberedCardToken: String? = null,
        val recurrentCardToken: String? = null,
) {
        /**
         * Each failed check throws IllegalStateException, so an invalid request can never be
         * created, not even through copy().
         */
        init {
                val amountByProducts = with(ProductExtensions) { products.totalPrice() }
                check(amount == amountByProducts) { "Amount $amount does not match the sum of products prices ($amountByProducts)" }

                // With the default NO_STORE, either token may be given on its own; any storing
                // mode forbids both tokens.
                check(!(storeCardMode != NO_STORE && rememberedCardToken != null)) {
                        "Cannot store card and use remembered card token at the same time"
                }
                check(!(storeCardMode != NO_STORE && recurrentCardToken != null)) {
                        "Cannot store card and use recurrent card token at the same time"
                }

                // Together with the two checks above, this leaves at most one of the three card
                // options active.
                check(!(rememberedCardToken != null && recurrentCardToken != null)) {
                        "Cannot use remembered card token and recurrent card token at the same time"
                }
        }

        enum class StoreCardMode {
                NO_STORE,
                STORE_CARD,
                STORE_CARD_FOR_RECURRENT_PAYMENT
        }

}
