/*
 * Implements the authorize call as a fixed POST to "/api/v1/authorize" that sends no bearer token,
 * because withAuthorization is false. The request object is built from the client id and the value
 * of the secret supplier, then parsed into AuthorizeResponse. Instead of the base class's
 * info-level body and response logging, it logs the request object through toLogString at trace
 * level, and reports success at info.
 */
package one.payout.payment.impl.method.api

import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.github.oshai.kotlinlogging.KotlinLogging
import one.payout.payment.api.model.AuthorizeResponse
import one.payout.payment.impl.method.ClientMethod
import one.payout.payment.impl.model.AuthorizeRequest

private val logger = KotlinLogging.logger {  }

/**
 * With withAuthorization false, the base class sends with a null token, so no Authorization header
 * is set and a 401 result is returned without an invalidate-and-retry cycle.
 */
internal object AuthorizeMethod : ClientApiMethod<AuthorizeResponse, Unit>(logger, withAuthorization = false, requestMethod = "POST") {
    override fun getRequestContext(data: Unit, clientContext: ClientMethod.ClientContext): String =
        "Authorize \"${clientContext.clientId}\""

    override fun getApiPath(data: Unit) = "/api/v1/authorize"

    override fun ClientApiMethod.ExecutionContext<Unit>.createRequestObject(): AuthorizeRequest =
        AuthorizeRequest(clientId, clientSecretSupplier.get()).also {
            logger.trace { "Request: ${it.toLogString()}" }
        }

    /**
     * Left empty so the base class does not log the serialized body, which contains the secret
     * value from clientSecretSupplier.
     */
    override fun logRequestBody(requestBody: String, executionContext: ClientApiMethod.ExecutionContext<Unit>) {
        // already logged, as we have the AuthorizeRequest object
    }

    /**
     * Left empty so the base class does not log the status code and raw response body at info
     * level.
     */
    override fun logResponse(statusCode: Int, body: String?, executionContext: ClientApiMethod.ExecutionContext<Unit>) {
        // the response is not logged
    }

    override fun JsonMapper.readResponse(body: String): AuthorizeResponse =
        readValue(body)

    override fun AuthorizeResponse.onSuccess(executionContext: ClientApiMethod.ExecutionContext<Unit>) {
        logger.info { "Authorization of client was successful" }
    }
}
