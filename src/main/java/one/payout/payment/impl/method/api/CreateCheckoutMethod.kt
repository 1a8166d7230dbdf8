/*
 * Builds a signed checkout-creation POST to /api/v1/checkouts by supplying hooks to
 * ClientApiMethod. The CreateCheckoutRequest is turned into a CreateCheckoutApiRequest carrying a
 * signature over amount, currency and externalId. An optional Idempotency-Key header is added, and
 * the body is parsed into a Checkout. That Checkout's own signature is then checked with the same
 * signer.
 */
package one.payout.payment.impl.method.api

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.http.HttpRequest
import one.payout.payment.api.PayoutClient
import one.payout.payment.api.model.Checkout
import one.payout.payment.api.model.CreateCheckoutRequest
import one.payout.payment.impl.PayoutSigner
import one.payout.payment.impl.method.ClientMethod
import one.payout.payment.impl.model.CreateCheckoutApiRequest

private val logger: KLogger = KotlinLogging.logger {}

internal object CreateCheckoutMethod :
    ClientApiMethod<Checkout, CreateCheckoutRequest>(logger = logger, requestMethod = "POST") {
    override fun getRequestContext(
        data: CreateCheckoutRequest,
        clientContext: ClientMethod.ClientContext
    ): String {
        // Describes the call for context text; a null idempotencyKey shows up as the word null
        // inside the quotes.
        return "${data::class.java.simpleName} for externalId \"${data.externalId}\" " +
                "and idempotencyKey \"${data.idempotencyKey}\""
    }

    override fun getApiPath(data: CreateCheckoutRequest): String = "/api/v1/checkouts"

    override fun ClientApiMethod.ExecutionContext<CreateCheckoutRequest>.createRequestObject(): CreateCheckoutApiRequest {
        return data.toApi(signer)
    }

    override fun HttpRequest.Builder.customize(executionContext: ClientApiMethod.ExecutionContext<CreateCheckoutRequest>) {
        // The header is set only when a key is present; a null key sends the request without it.
        executionContext.data.idempotencyKey
            ?.let { idempotencyKey -> header("Idempotency-Key", idempotencyKey) }
    }

    override fun JsonMapper.readResponse(body: String): Checkout {
        return readValue(body, object : TypeReference<Checkout>() {})
    }

    override fun Checkout.onSuccess(executionContext: ClientApiMethod.ExecutionContext<CreateCheckoutRequest>) {
        // Verifies against the same three fields signed in toApi, so a mismatch on any of them
        // throws.
        if (!executionContext.signer.isSignatureValid(
                nonce,
                signature,
                amount, currency, externalId
            )
        ) {
            throw PayoutClient.PayoutClientException("Signature of retrieved checkout is invalid")
        }
    }

    private fun CreateCheckoutRequest.toApi(signer: PayoutSigner): CreateCheckoutApiRequest {
        // Branch order sets precedence: with both tokens set and STORE_CARD_FOR_RECURRENT_PAYMENT
        // chosen, the mode is RECURRENT; store modes matter only when neither token is given.
        val checkoutMode = when {
            recurrentCardToken != null -> CreateCheckoutApiRequest.CheckoutMode.RECURRENT
            rememberedCardToken != null -> CreateCheckoutApiRequest.CheckoutMode.CARD_ON_FILE
            storeCardMode != CreateCheckoutRequest.StoreCardMode.NO_STORE -> CreateCheckoutApiRequest.CheckoutMode.STORE_CARD
            else -> CreateCheckoutApiRequest.CheckoutMode.STANDARD
        }
        val signature = signer.sign(amount, currency, externalId)
        // Metadata becomes a JSON tree through the shared ClientMethod.objectMapper, and the
        // boolean is true only for STORE_CARD_FOR_RECURRENT_PAYMENT, whatever checkoutMode was
        // picked.
        return CreateCheckoutApiRequest(
            amount,
            currency,
            customer,
            billingAddress,
            shippingAddress,
            products,
            externalId,
            ClientMethod.objectMapper.valueToTree(metadata),
            checkoutMode,
            storeCardMode == CreateCheckoutRequest.StoreCardMode.STORE_CARD_FOR_RECURRENT_PAYMENT,
            signature.nonce,
            rememberedCardToken,
            recurrentCardToken,
            redirectUrl,
            signature.value
        )
    }
}
