/*
 * Holds one checkout as an immutable value: order details, then identifiers, status and URLs; only
 * idempotencyKey, metadata and payment may be null.
 */
package one.payout.payment.api.model

import com.fasterxml.jackson.databind.JsonNode

/**
 * metadata keeps arbitrary JSON as a Jackson tree, and `object` needs backticks because object is
 * a Kotlin keyword.
 */
data class Checkout (
        val amount: Int,
        val currency: String,
        val customer: Customer,
        val billingAddress: Address,
        val shippingAddress: Address,
        val products: List<Product>,

        val id: Long,
        val externalId: String,
        val idempotencyKey: String?,
        val metadata: JsonNode?,
        val nonce: String,
        val `object`: String,
        val payment: Payment?,
        val redirectUrl: String,
        val signature: String,
        val status: String,
        val checkoutUrl: String
)
