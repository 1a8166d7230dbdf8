package one.payout.payment

import one.payout.payment.api.PayoutClient
import one.payout.payment.api.PayoutClient.PayoutClientException
import one.payout.payment.api.model.Address
import one.payout.payment.api.model.CreateCheckoutRequest
import one.payout.payment.api.model.CreateCheckoutRequest.StoreCardMode.STORE_CARD
import one.payout.payment.api.model.Customer
import one.payout.payment.api.model.Product
import one.payout.payment.api.model.Webhook
import one.payout.payment.impl.PayoutSigner
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.PaymentApiStandIn

class PayoutClientTest {
    private var standIn = PaymentApiStandIn(0, CLIENT_ID, SECRET).start()
    /**
     * Only ever reassigned inside a test; the tests expect the client to call the supplier again
     * after a change.
     */
    private var secret = SECRET
    private val client = PayoutClient.newBuilder()
        .clientId(CLIENT_ID)
        .clientSecretSupplier { secret }
        .baseUrl("http://127.0.0.1:${standIn.port}")
        .build()

    @AfterEach
    fun stopStandIn() = standIn.stop()

    private val address = Address("Jane Doe", "Main Street 1", "Flat 2", "81101", "Bratislava", "SK")

    private fun request(
        amount: Int = 2100,
        idempotencyKey: String? = null,
        storeCardMode: CreateCheckoutRequest.StoreCardMode = CreateCheckoutRequest.StoreCardMode.NO_STORE,
        rememberedCardToken: String? = null,
    ) = CreateCheckoutRequest(
        amount, "EUR", Customer("Jane", "Doe", "jane@example.com", "+421900000000"), address, address,
        listOf(Product("Coffee beans", 450, 2), Product("Mug", 1200, 1)), "order-1", idempotencyKey,
        mapOf("source" to "test"), "https://shop.example.com/thanks", storeCardMode, rememberedCardToken,
    )

    @Test
    fun `authorize returns a token, and a wrong secret a failed response with status 401`() {
        val authorization = client.authorize().getOrThrow()
        assertTrue(authorization.token.isNotBlank())
        assertEquals(PaymentApiStandIn.TOKEN_VALID_FOR_SECONDS, authorization.validFor)

        secret = "wrong"
        val refused = client.authorize()
        assertEquals(401, refused.statusCode)
        assertInstanceOf(PayoutClient.AuthorizeException::class.java, refused.exceptionOrNull())
    }

    @Test
    fun `createCheckout creates a signed checkout, once per Idempotency-Key`() {
        val created = client.createCheckout(request(idempotencyKey = "key-1")).getOrThrow()
        assertEquals(2100, created.amount)
        assertEquals("key-1", created.idempotencyKey)
        assertEquals("test", created.metadata?.get("source")?.asText())
        assertEquals(created.id, client.createCheckout(request(idempotencyKey = "key-1")).getOrThrow().id)
        assertTrue(client.createCheckout(request()).getOrThrow().id != created.id)
    }

    @Test
    fun `CreateCheckoutRequest refuses a wrong total and card storing with a card token`() {
        // The check runs when the request is constructed, before any call is made.
        assertThrows(IllegalStateException::class.java) { request(amount = 2000) }
        assertThrows(IllegalStateException::class.java) { request(storeCardMode = STORE_CARD, rememberedCardToken = "card") }
    }

    @Test
    fun `retrieveCheckout returns the checkout, null for an unknown id, and a failure on a bad signature`() {
        val created = client.createCheckout(request()).getOrThrow()
        val retrieved = client.retrieveCheckout(created.id).getOrThrow()
        assertEquals(created.copy(nonce = "", signature = ""), retrieved?.copy(nonce = "", signature = ""))

        val unknown = client.retrieveCheckout(created.id + 1)
        assertEquals(404, unknown.statusCode)
        assertNull(unknown.getOrThrow())

        secret = "rotated"
        val unverified = client.retrieveCheckout(created.id)
        assertEquals(200, unverified.statusCode)
        assertEquals("Signature of retrieved checkout is invalid", unverified.exceptionOrNull()?.cause?.message)
    }

    @Test
    fun `a refused request's errors text reaches the failed response`() {
        // Gets a token while the secret is still right, so the failure below comes from the
        // request signature and not from authorization.
        client.authorize().getOrThrow()
        secret = "rotated"
        val refused = client.createCheckout(request())
        assertEquals(400, refused.statusCode)
        val exception = refused.exceptionOrNull()
        assertTrue(exception is PayoutClientException && exception !is PayoutClient.AuthorizeException)
        assertTrue(exception!!.message!!.endsWith("failed: Invalid signature"), exception.message)
    }

    @Test
    fun `a token the server no longer accepts is renewed and the call retried`() {
        client.createCheckout(request()).getOrThrow()
        standIn.stop()
        standIn = PaymentApiStandIn(standIn.port, CLIENT_ID, SECRET).start()
        assertEquals(1L, client.createCheckout(request()).getOrThrow().id)
    }

    private fun webhookBody(type: String, data: String, signingSecret: String = SECRET): String {
        // The nonce supplier is fixed, and signingSecret is a parameter, so a test can build a
        // body signed with a secret the client does not hold.
        val signature = PayoutSigner({ signingSecret }, { "nonce-1" }).sign("order-1", type)
        return """{"external_id":"order-1","object":"webhook","type":"$type","nonce":"${signature.nonce}",
            "signature":"${signature.value}","data":$data}"""
    }

    @Test
    fun `parseWebhook reads checkout and card token data and checks the signature`() {
        val checkout = client.parseWebhook(webhookBody("checkout.expired",
            """{"object":"checkout","id":7,"amount":2100,"currency":"EUR","external_id":"order-1",
            "customer":{"first_name":"Jane","last_name":"Doe","email":"jane@example.com"},
            "metadata":null,"payment":null,"redirect_url":"https://shop.example.com","status":"expired"}"""))
        assertEquals(7L, (checkout.data.getOrThrow() as Webhook.WebhookCheckout).id)

        val cardToken = client.parseWebhook(webhookBody("payu_token.created",
            """{"object":"payu_token","card_mask":"4111********1111","checkout_id":7,
            "exp_month":"12","exp_year":"2030","token_value":"tok-1"}"""))
        assertEquals("tok-1", (cardToken.data.getOrThrow() as Webhook.PayuToken).tokenValue)

        // An unsupported type does not make parseWebhook throw; only its data holds a failure.
        val unsupported = client.parseWebhook(webhookBody("refund.created", """{"object":"refund"}"""))
        assertTrue(unsupported.data.isFailure)

        // A signature mismatch, unlike an unsupported type, makes parseWebhook throw.
        assertThrows(PayoutClientException::class.java) {
            client.parseWebhook(webhookBody("checkout.expired", """{"object":"checkout"}""", "other"))
        }
    }

    @Test
    fun `build needs a client id and a secret`() {
        // Building without a client id, or without any secret, throws.
        assertThrows(IllegalStateException::class.java) { PayoutClient.newBuilder().clientSecret(SECRET).build() }
        assertThrows(IllegalStateException::class.java) { PayoutClient.newBuilder().clientId(CLIENT_ID).build() }
    }

    private companion object {
        const val CLIENT_ID = "test-client"
        const val SECRET = "test-secret"
    }
}
