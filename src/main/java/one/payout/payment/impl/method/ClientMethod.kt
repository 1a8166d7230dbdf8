/*
 * Defines the common shape of client operations: each subclass turns an input of type R into a
 * result of type T using a shared context. Subclasses can use one JSON mapper held in the
 * companion.
 */
package one.payout.payment.impl.method

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.module.kotlin.jsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import io.github.oshai.kotlinlogging.KLogger
import java.net.http.HttpClient
import one.payout.payment.api.PayoutClient
import one.payout.payment.impl.PayoutAuthorizer
import one.payout.payment.impl.PayoutSigner

abstract class ClientMethod<T, R>(private val logger: KLogger) {

    /**
     * Failures are expected to reach callers as PayoutClientException, which callers can catch as
     * the single error type.
     */
    @Throws(PayoutClient.PayoutClientException::class)
    abstract fun execute(data: R, clientContext: ClientContext): T

    companion object {
        /**
         * Built once and shared; snake_case maps a JSON key like external_id to a property like
         * externalId, and unknown JSON fields are ignored instead of failing deserialization.
         */
        val objectMapper = jsonMapper {
            addModule(kotlinModule())
            disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        }
    }

    /**
     * Bundles what a method needs to talk to the payout service: authorization, HTTP transport,
     * base URL, credentials and a signer for signatures.
     */
    data class ClientContext(
        val authorizer: PayoutAuthorizer,
        val httpClient: HttpClient,
        val baseUrl: String,
        val clientId: String,
        val clientSecretSupplier: PayoutClient.ClientSecretSupplier,
        val signer: PayoutSigner,
    )
}
