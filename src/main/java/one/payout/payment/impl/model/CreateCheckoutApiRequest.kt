/*
 * Holds the fields of a checkout-creation request, including amount, currency, customer,
 * addresses, products, optional JSON metadata, card or recurrent tokens, a nonce and a signature.
 * The nested mode enum is read and written by Jackson through the snake-case naming strategy.
 */
package one.payout.payment.impl.model

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.EnumNaming
import one.payout.payment.api.model.Address
import one.payout.payment.api.model.Customer
import one.payout.payment.api.model.Product
import one.payout.util.SnakeCaseEnumNamingStrategy

data class CreateCheckoutApiRequest(
    val amount: Int,
    val currency: String,
    val customer: Customer,
    val billingAddress: Address,
    val shippingAddress: Address,
    val products: List<Product>,
    val externalId: String,
    val metadata: JsonNode?,
    val mode: CheckoutMode,
    val recurring: Boolean,
    val nonce: String,
    val cardToken: String?,
    val recurrentToken: String?,
    val redirectUrl: String,
    val signature: String,
) {
    /**
     * The strategy applies to every constant, so Jackson reads and writes CARD_ON_FILE as
     * card_on_file.
     */
    @EnumNaming(SnakeCaseEnumNamingStrategy::class)
    enum class CheckoutMode {
        STANDARD,
        STORE_CARD,
        CARD_ON_FILE,
        RECURRENT,
    }
}
