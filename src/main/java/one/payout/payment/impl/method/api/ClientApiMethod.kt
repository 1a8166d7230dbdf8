/*
 * Runs one HTTP API call on java.net.http and turns it into an ApiResponse that holds the status,
 * the raw body and a Result. The public execute resolves a request-context label, wraps the call
 * data in an ExecutionContext, and hands it to the authorization-aware step. That step adds a
 * bearer token when one is needed, sends the request, and maps the reply through processResponse.
 * Subclasses supply the label, the path and response parsing, and may override the request body,
 * builder customization, logging and the onSuccess hook. HTTP-level errors come back as failed
 * Results, while anything thrown along the way is rethrown as PayoutClientException.
 */
package one.payout.payment.impl.method.api

import com.fasterxml.jackson.databind.json.JsonMapper
import io.github.oshai.kotlinlogging.KLogger
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import one.payout.payment.api.PayoutClient.AuthorizeException
import one.payout.payment.api.PayoutClient.PayoutClientException
import one.payout.payment.api.model.ApiResponse
import one.payout.payment.impl.method.ClientMethod

/**
 * on404, when set, makes a 404 a success carrying its value. withAuthorization controls the bearer
 * header and the single retry after a 401.
 */
internal abstract class ClientApiMethod<T, R>(
    private val logger: KLogger,
    private val withAuthorization: Boolean = true,
    private val requestMethod: String = "GET",
    private val on404: (() -> T)? = null,
) : ClientMethod<ApiResponse<T>, R>(logger) {

    /**
     * The label is resolved before runCatching so that a failure there gets its own message.
     * Anything thrown later, such as an IO error from send or a failure in getToken, is rethrown
     * as PayoutClientException with the label in the message.
     */
    override fun execute(data: R, clientContext: ClientContext): ApiResponse<T> =
        getRequestContextOrThrow(data, clientContext).let { requestContext ->
            runCatching {
                executeAuthorizationAware(ExecutionContext(clientContext, getApiPath(data), requestContext, data))
            }.getOrElse { e -> throw PayoutClientException("Failed to $requestContext: $e", e) }
        }


    protected data class ExecutionContext<R>(
        private val clientContext: ClientContext,
        val apiPath: String,
        val requestContext: String,
        val data: R,
    ) {
        /**
         * No separator is inserted between baseUrl and apiPath, so paths begin with "/" as in
         * "/api/v1/authorize".
         */
        val url = "${clientContext.baseUrl}$apiPath"
        /**
         * These delegates read through the private clientContext on each access, which keeps the
         * context itself hidden from subclasses.
         */
        val authorizer by clientContext::authorizer
        val httpClient by clientContext::httpClient
        val clientId by clientContext::clientId
        val clientSecretSupplier by clientContext::clientSecretSupplier
        val signer by clientContext::signer
    }

    //region Context preparation
    protected abstract fun getRequestContext(data: R, clientContext: ClientContext): String

    private fun getRequestContextOrThrow(data: R, clientContext: ClientContext): String =
        runCatching { getRequestContext(data, clientContext) }
            .getOrElse { e -> throw PayoutClientException("Failed to determine request context for ${this::class.simpleName}: $e", e) }

    protected abstract fun getApiPath(data: R): String
    //endregion

    //region Authorization-aware execution
    protected open fun logCallingStart(executionContext: ExecutionContext<R>) =
        logger.info { "Calling ${executionContext.requestContext}..." }

    /**
     * The Unit from logCallingStart only serves as the receiver of run, so the start is logged
     * before any request. With authorization on, the first try uses the current token. If that try
     * fails with AuthorizeException (a 401), the token is invalidated and the call is retried once
     * with a freshly fetched token. The retry is skipped when the token was newly created, so at
     * most two requests are sent.
     */
    private fun executeAuthorizationAware(executionContext: ExecutionContext<R>): ApiResponse<T> =
        logCallingStart(executionContext).run {
            if (!withAuthorization) execute(null, executionContext)
            else executionContext.authorizer.getToken().let { token ->
                execute(token.value, executionContext).let { firstTry ->
                    (firstTry.result.exceptionOrNull() as? AuthorizeException)?.let {
                        // The token is invalidated even when no retry follows, so a later call
                        // fetches a new token rather than reusing the rejected one.
                        executionContext.authorizer.invalidateToken(token.value)

                        // Do not endless retry if the token was just created
                        if (token.newCreated) firstTry
                        else execute(executionContext.authorizer.getToken().value, executionContext)
                    } ?: firstTry
                }
            }
        }
    //endregion

    //region Main execution
    /**
     * Execute the HTTP request, send it, and process the response.
     */
    private fun execute(token: String?, executionContext: ExecutionContext<R>): ApiResponse<T> =
        executionContext.httpClient.send(createRequest(token, executionContext), HttpResponse.BodyHandlers.ofString())
            .let { response -> processResponse(response, executionContext) }
    //endregion

    //region HTTP Request value generation
    /**
     * Create the HTTP request, with the specified [token], if any.
     */
    private fun createRequest(token: String?, executionContext: ExecutionContext<R>): HttpRequest =
        executionContext.createRequestObject()?.let { objectMapper.writeValueAsString(it) }
            ?.also { logRequestBody(it, executionContext) }
            .let { requestBody ->
                HttpRequest.newBuilder().uri(URI.create(executionContext.url))
                    .method(requestMethod, requestBody)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .also { builder -> if (token != null) builder.header("Authorization", "Bearer $token") }
                    .apply { customize(executionContext) }.build()
            }

    /**
     * Create the optional request object, if any.
     */
    protected open fun ExecutionContext<R>.createRequestObject(): Any? = null

    /**
     * Log the given serialized [requestBody].
     */
    protected open fun logRequestBody(requestBody: String, executionContext: ExecutionContext<R>) {
        // By default the complete serialized body is logged at info level.
        logger.info { "${executionContext.requestContext} body: $requestBody" }
    }

    /**
     * Customize the request. The default implementation does nothing.
     */
    protected open fun HttpRequest.Builder.customize(executionContext: ExecutionContext<R>) {}

    /**
     * This private overload takes a String body. With a body, any method gets ofString. Without
     * one, GET and DELETE use their dedicated builder calls and other methods send noBody, as a
     * bodiless POST does.
     */
    private fun HttpRequest.Builder.method(method: String, body: String?): HttpRequest.Builder {
        if (body != null) method(method, HttpRequest.BodyPublishers.ofString(body))
        else if (method == "GET") GET()
        else if (method == "DELETE") DELETE()
        else method(method, HttpRequest.BodyPublishers.noBody())
        // The results of the branches are discarded, so the same builder is returned for further
        // chaining.
        return this
    }
    //endregion

    //region Response processing
    private fun processResponse(response: HttpResponse<String>, executionContext: ExecutionContext<R>): ApiResponse<T> =
        with(response) {
            // The response is logged before any parsing, so bodies that fail to parse still reach
            // the log.
            logResponse(statusCode(), body(), executionContext)
            // Status codes in 200..299 are parsed with readResponse. A 401 becomes a failed
            // AuthorizeException, which triggers the retry above, and any other status becomes a
            // failed PayoutClientException. Exceptions from parsing, and from onSuccess, which
            // runs only on success values, are turned into a failed ApiResponse that keeps the
            // status and body.
            runCatching {
                when (statusCode()) {
                    in 200..299 -> apiResponseSuccess(response, objectMapper.readResponse(body()))

                    // Unauthorized, so we wrap it in our special AuthorizeException
                    401 ->
                        apiResponseFailure(response, AuthorizeException("${executionContext.requestContext} failed: ${readError(response)}"))

                    // A 404 is treated as success only when on404 is supplied; otherwise it falls
                    // to the generic failure branch.
                    404 if on404 != null ->
                        apiResponseSuccess(response, on404.invoke())

                    else -> apiResponseFailure(response, PayoutClientException("${executionContext.requestContext} failed: ${readError(response)}"))
                }
            }
        }.mapCatching { response -> response.getOrNull()?.apply { onSuccess(executionContext) }; response }
            .getOrElse { e -> apiResponseFailure(response, PayoutClientException("${executionContext.requestContext} failed: $e", e)) }

    protected open fun logResponse(statusCode: Int, body: String?, executionContext: ExecutionContext<R>) {
        logger.info { "${executionContext.requestContext} response: $statusCode: $body" }
    }

    /**
     * Read the response as [T].
     */
    protected abstract fun JsonMapper.readResponse(body: String): T

    protected open fun T.onSuccess(executionContext: ExecutionContext<R>) {}

    /**
     * Uses the text of the "errors" field. If the body is not JSON, has no such field, or reading
     * it fails, the whole raw body is used instead.
     */
    private fun readError(response: HttpResponse<String>) =
        runCatching { objectMapper.readTree(response.body()).get("errors").asText()!! }
            .getOrElse { response.body() }

    private fun apiResponseSuccess(response: HttpResponse<String>, value: T): ApiResponse<T> =
        apiResponse(response, Result.success(value))

    private fun apiResponseFailure(response: HttpResponse<String>, exception: Throwable): ApiResponse<T> =
        apiResponse(response, Result.failure(exception))

    /**
     * The status and raw body are kept next to the Result, so callers can still inspect them on
     * failures.
     */
    private fun apiResponse(response: HttpResponse<String>, result: Result<T>) =
        ApiResponse(response.statusCode(), response.body(), result)
    //endregion
}
