/*
 * Fetches one checkout by numeric id through ClientApiMethod, turning a 404 into a null result
 * instead of an error. A non-null Checkout has its signature checked against amount, currency and
 * externalId.
 */
package one.payout.payment.impl.method.api

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import one.payout.payment.api.PayoutClient
import one.payout.payment.api.model.Checkout
import one.payout.payment.impl.method.ClientMethod

private val logger: KLogger = KotlinLogging.logger {}

internal object RetrieveCheckoutMethod :
    ClientApiMethod<Checkout?, Long>(logger = logger, on404 = { null }) {

    override fun getRequestContext(data: Long, clientContext: ClientMethod.ClientContext): String {
        return "Retrieve checkout #$data"
    }

    // The id goes into the path unchanged, for example 42 gives /api/v1/checkouts/42.
    override fun getApiPath(data: Long): String = "/api/v1/checkouts/$data"

    override fun JsonMapper.readResponse(body: String): Checkout? {
        return readValue(body, object : TypeReference<Checkout>() {})
    }

    override fun Checkout?.onSuccess(executionContext: ClientApiMethod.ExecutionContext<Long>) {
        // A null Checkout has nothing to verify and passes through.
        if (this != null) {
            if (!executionContext.signer.isSignatureValid(
                    nonce,
                    signature,
                    amount, currency, externalId
                )
            ) {
                throw PayoutClient.PayoutClientException("Signature of retrieved checkout is invalid")
            }
        }
    }
}
