// The README's example: builds a client from settings in the environment, creates a checkout for two
// products with an idempotency key, retrieves it by its id, and, when given the path of a file holding
// a webhook body, prints what parseWebhook makes of it.
package examples

import java.io.File
import java.util.UUID
import one.payout.payment.api.PayoutClient
import one.payout.payment.api.model.Address
import one.payout.payment.api.model.CreateCheckoutRequest
import one.payout.payment.api.model.Customer
import one.payout.payment.api.model.Product

/**
 * Throws IllegalStateException naming the variable when it is unset; a set but empty value is
 * passed through.
 */
private fun setting(name: String): String = System.getenv(name) ?: error("Set $name in the environment")

fun main(args: Array<String>) {
    val client = PayoutClient.newBuilder()
        .baseUrl(setting("PAYMENT_API_BASE_URL"))
        .clientId(setting("PAYMENT_API_CLIENT_ID"))
        .clientSecret(setting("PAYMENT_API_CLIENT_SECRET"))
        .build()

    val address = Address("Jane Doe", "Main Street 1", "Flat 2", "81101", "Bratislava", "SK")
    val products = listOf(Product("Coffee beans", 450, 2), Product("Mug", 1200, 1))
    // The amount must equal the product total, 450 × 2 + 1200 × 1 = 2100; the tests show that a
    // different total throws IllegalStateException.
    val request = CreateCheckoutRequest(
        amount = 2100,
        currency = "EUR",
        customer = Customer("Jane", "Doe", "jane@example.com", "+421900000000"),
        billingAddress = address,
        shippingAddress = address,
        products = products,
        externalId = "order-${System.currentTimeMillis()}",
        idempotencyKey = UUID.randomUUID().toString(),
        metadata = mapOf("source" to "example"),
        redirectUrl = "https://shop.example.com/thanks",
    )

    // getOrThrow throws when the request was refused or the response's signature did not verify.
    val created = client.createCheckout(request).getOrThrow()
    println("Created checkout: $created")
    println("Retrieved checkout: ${client.retrieveCheckout(created.id).getOrThrow()}")

    // Only the first argument is read, and without it this step is skipped; readText decodes the
    // file as UTF-8.
    args.firstOrNull()?.let { path -> println("Webhook: ${client.parseWebhook(File(path).readText())}") }
}
