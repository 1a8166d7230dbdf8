/*
 * Implements the payout client by routing every public operation through a generic execute helper,
 * which passes a ClientMethod its input plus a ClientContext bundling the HTTP client, base URL,
 * credentials, authorizer and signer. Authorization goes through PayoutAuthorizer, which is handed
 * a reference to authorizeInternal, so the authorize request also runs through execute with
 * AuthorizeMethod. Instances come only from the builder, which requires a client id and secret
 * supplier, defaults the base URL to production and nonces to random UUIDs, and lets callers
 * adjust the HttpClient.Builder before build.
 */
package one.payout.payment.impl

import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.http.HttpClient
import java.util.UUID
import one.payout.payment.api.PayoutClient
import one.payout.payment.api.model.ApiResponse
import one.payout.payment.api.model.AuthorizeResponse
import one.payout.payment.api.model.Checkout
import one.payout.payment.api.model.CreateCheckoutRequest
import one.payout.payment.api.model.Webhook
import one.payout.payment.impl.method.ClientMethod
import one.payout.payment.impl.method.WebhookParser
import one.payout.payment.impl.method.api.AuthorizeMethod
import one.payout.payment.impl.method.api.CreateCheckoutMethod
import one.payout.payment.impl.method.api.RetrieveCheckoutMethod

private val logger = KotlinLogging.logger {}

class PayoutClientImpl private constructor(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val clientId: String,
    private val clientSecretSupplier: PayoutClient.ClientSecretSupplier,
    nonceGenerator: PayoutClient.NonceGenerator
) : PayoutClient {
    // The authorizer performs the actual authorization call through authorizeInternal
    private val authorizer: PayoutAuthorizer =
        PayoutAuthorizer(::authorizeInternal)

    /**
     * The signer shares the secret supplier with the context; nonceGenerator is used only here and
     * is not kept as a property.
     */
    private val signer = PayoutSigner(clientSecretSupplier, nonceGenerator)

    init {
        // Only the client id is logged; the secret supplier is never read here.
        logger.info { "PayoutClient created for baseUrl \"$baseUrl\" and clientId \"$clientId\"" }
    }

    companion object {
        fun newBuilder(): PayoutClient.Builder = BuilderImpl()
    }

    override fun authorize(): ApiResponse<AuthorizeResponse> =
        authorizer.authorize()

    override fun createCheckout(createCheckoutRequest: CreateCheckoutRequest): ApiResponse<Checkout> =
        execute(CreateCheckoutMethod, createCheckoutRequest)

    override fun retrieveCheckout(checkoutId: Long): ApiResponse<Checkout?> =
        execute(RetrieveCheckoutMethod, checkoutId)

    override fun parseWebhook(body: String): Webhook =
        execute(WebhookParser, body)

    /**
     * A new context is built on each call, but every call receives the same authorizer, signer and
     * HttpClient instances.
     */
    private fun <T, R> execute(
        method: ClientMethod<T, R>,
        data: R
    ): T = method.execute(
        data,
        ClientMethod.ClientContext(
            authorizer = authorizer,
            httpClient = httpClient,
            baseUrl = baseUrl,
            clientId = clientId,
            clientSecretSupplier = clientSecretSupplier,
            signer = signer
        )
    )

    /**
     * Overload for methods that take no input, passing Unit as their data.
     */
    private fun <T> execute(method: ClientMethod<T, Unit>): T =
        execute(method, Unit)

    private fun authorizeInternal(): ApiResponse<AuthorizeResponse> =
        execute(AuthorizeMethod)

    private class BuilderImpl : PayoutClient.Builder {
        private var clientId: String? = null
        private var clientSecretSupplier: PayoutClient.ClientSecretSupplier? = null
        private var baseUrl: String = PayoutClient.PROD_BASE_URL
        private var nonceGenerator = PayoutClient.NonceGenerator { UUID.randomUUID().toString() }
        // The builder is kept until build, so repeated adjustHttp calls accumulate their settings
        // on it.
        private val httpBuilder: HttpClient.Builder = HttpClient.newBuilder()
        override fun clientId(clientId: String): PayoutClient.Builder = this.apply {
            this.clientId = clientId
        }

        override fun clientSecretSupplier(clientSecretSupplier: PayoutClient.ClientSecretSupplier): PayoutClient.Builder = this.apply {
            this.clientSecretSupplier = clientSecretSupplier
        }

        override fun baseUrl(baseUrl: String): PayoutClient.Builder = this.apply {
            this.baseUrl = baseUrl
        }

        override fun nonceGenerator(nonceGenerator: PayoutClient.NonceGenerator): PayoutClient.Builder = this.apply {
            this.nonceGenerator = nonceGenerator
        }

        override fun adjustHttp(block: (HttpClient.Builder) -> Unit): PayoutClient.Builder = this.apply {
            block(httpBuilder)
        }

        // checkNotNull throws IllegalStateException with the given message when a required setting
        // is missing.
        override fun build(): PayoutClientImpl {
            val clientId = checkNotNull(clientId) { "clientId must be set" }
            val clientSecretSupplier = checkNotNull(clientSecretSupplier) { "clientSecretSupplier must be set" }
            // Each build call creates a fresh HttpClient from the builder's current settings.
            return PayoutClientImpl(httpBuilder.build(), baseUrl, clientId, clientSecretSupplier, nonceGenerator)
        }

    }
}
