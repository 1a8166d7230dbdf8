/*
 * Declares the public contract of a payment client: authorizing, creating and reading checkouts,
 * and turning a webhook body into a Webhook object. A client is assembled through the nested
 * Builder, which gathers a client id, a secret supplier, a base URL, a nonce generator and
 * HttpClient settings before build(). newBuilder hands construction to PayoutClientImpl.
 */
package one.payout.payment.api

import java.net.http.HttpClient
import java.util.function.Consumer

import one.payout.payment.api.model.ApiResponse
import one.payout.payment.api.model.AuthorizeResponse
import one.payout.payment.api.model.Checkout
import one.payout.payment.api.model.CreateCheckoutRequest
import one.payout.payment.api.model.Webhook
import one.payout.payment.impl.PayoutClientImpl

interface PayoutClient {

    companion object {
        const val PROD_BASE_URL: String = "https://app.payout.one"
        const val SANDBOX_BASE_URL: String = "https://sandbox.payout.one"

        @JvmStatic
        fun newBuilder(): Builder = PayoutClientImpl.newBuilder()
    }

    fun authorize(): ApiResponse<AuthorizeResponse>
    fun createCheckout( createCheckoutRequest:CreateCheckoutRequest ): ApiResponse<Checkout>
    /**
     * The Checkout type is nullable here, so a successful response may carry no checkout.
     */
    fun retrieveCheckout( checkoutId:Long ): ApiResponse<Checkout?>
    fun parseWebhook( body:String ): Webhook

    /**
     * As fun interfaces, these can be passed as Kotlin or Java lambdas.
     */
    fun interface NonceGenerator {
        fun generate():String
    }

    fun interface ClientSecretSupplier {
        fun get():String
    }

    interface Builder {

        fun clientId( clientId:String ): Builder

        fun clientSecretSupplier( clientSecretSupplier:ClientSecretSupplier ): Builder

        /**
         * Wraps the fixed string in a lambda that returns it on every call, then passes it through
         * clientSecretSupplier.
         */
        fun clientSecret( clientSecret:String ): Builder =
            clientSecretSupplier { clientSecret }

        fun baseUrl( baseUrl:String ): Builder

        fun sandboxBaseUrl(): Builder =
            baseUrl(SANDBOX_BASE_URL)

        fun nonceGenerator( nonceGenerator:NonceGenerator ): Builder

        fun adjustHttp( block:HttpClient.Builder.() -> Unit ): Builder

        /**
         * Overload for Java callers: it forwards to the receiver-lambda adjustHttp, passing the
         * builder, bound as this, to the Consumer.
         */
        fun adjustHttp( consumer: Consumer<HttpClient.Builder> ): Builder =
            adjustHttp { consumer.accept(this) }

        fun build(): PayoutClient

    }

    /**
     * Extends RuntimeException, so it is unchecked and callers are not forced to catch it.
     */
    @Suppress("unused")
    open class PayoutClientException: RuntimeException {
        constructor( message:String ): super(message)
        constructor( message: String, cause: Throwable? ): super(message, cause)
    }

    @Suppress("unused")
    class AuthorizeException: PayoutClientException {
        constructor( message:String ): super(message)
        constructor( message: String, cause: Throwable? ): super(message, cause)
    }

}
