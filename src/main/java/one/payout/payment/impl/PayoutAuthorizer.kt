package one.payout.payment.impl

import io.github.oshai.kotlinlogging.KotlinLogging
import one.payout.payment.api.PayoutClient
import one.payout.payment.api.model.ApiResponse
import one.payout.payment.api.model.AuthorizeResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val logger = KotlinLogging.logger {}

/**
 * Authorizes the client and manages the authorization token.
 */
public class PayoutAuthorizer(private val authorizeMethod: AuthorizeMethod) {

    public fun interface AuthorizeMethod {
        public fun authorize(): ApiResponse<AuthorizeResponse>
    }

    public data class Token(
        val value: String,
        val newCreated: Boolean
    )

    /**
     * Wraps an async authorization call into a blocking one that throws an exception on failure.
     *
     * @return The authorization response.
     */
    @Throws(PayoutClient.AuthorizeException::class)
    public fun authorize(): ApiResponse<AuthorizeResponse> {
        val loading = createLoadingState()
        manualLoaders.add(loading)
        /**
         * The loader leaves the queue on success, failure or timeout, so getToken can only pick up
         * a manual authorize that is still running.
         */
        loading.future.whenComplete { _, _ -> manualLoaders.remove(loading) }
        return runCatching {
            loading.future.get()
        }.getOrElse {
            // Covers execution failures and timeouts from the future; an unsuccessful API response
            // is returned as is, not thrown.
            throw PayoutClient.AuthorizeException("Failed to authorize: $it", it)
        }
    }

    /**
     * Blocks the calling thread until a valid token exists and returns it.
     *
     * @return A valid token.
     *
     * @throws PayoutClient.AuthorizeException if no token is available after a failed authorize attempt.
     */
    @Throws(PayoutClient.AuthorizeException::class)
    public fun getToken(): Token {
        var currentState = cache.get()

        // Returns the token of the current state if it's valid. Otherwise, replaces the current state with a loading state.
        // If the current state is being replaced, one thread will initiate the authorization process, while the others will wait for the result.
        // Once loading completes:
        //    - If the loading was successful, the loading state is replaced with the cached authorization state, ensuring that other threads can reuse it.
        //    - If the loading has failed, it is retried.
        if (currentState.isValid) {
            // A Loading state counts as valid while in flight, so reading its token here blocks
            // until the call completes; if it fails, the code falls through and retries.
            logger.debug { "Reusing valid${if (currentState is State.Loading) " loading" else ""} token" }
            val loadingToken = currentState.token
            if (loadingToken.isSuccess)
                return Token(
                    value = loadingToken.getOrThrow(),
                    newCreated = false
                )
            loadingToken.exceptionOrNull()?.let { e ->
                logger.debug { "Retrying - previous authorization failed: $e" }
            }
        } else {
            val manualLoader = manualLoaders.peek()
            // Adopts a pending manual authorize as the shared state instead of starting a second
            // call; the compareAndSet fails if another thread changed the state first, and then
            // the normal loading path runs. Once adopted, the manual loader is the snapshot that a
            // retry replaces.
            if (manualLoader != null && cache.compareAndSet(currentState, manualLoader)) {
                currentState = manualLoader
                logger.debug { "Reusing - manual loader is loading" }
                val loadingToken = manualLoader.token
                if (loadingToken.isSuccess)
                    return Token(
                        value = loadingToken.getOrThrow(),
                        newCreated = false
                    )
                loadingToken.exceptionOrNull()?.let { e ->
                    logger.debug { "Retrying - previous manual loader failed: $e" }
                }
            }
        }

        // Only the thread whose snapshot still matches installs a new loader; others that lost the
        // race read whatever state replaced it, so a single authorize call serves all of them.
        // Reading token blocks until that loader finishes.
        return cache.updateAndGet { if (it == currentState) createLoadingState() else it }.token
            .fold(
                onSuccess = {
                    Token(
                        value =  it,
                        newCreated = true
                    )
                },
                onFailure = {
                    throw PayoutClient.AuthorizeException("Failed to authorize: $it", it)
                }
            )
    }

    /**
     * Invalidates the cached token if it matches the given value.
     *
     * Since multiple threads may be using the same token while waiting for the API response,
     * it’s possible for one thread to detect that the token has expired while another thread
     * is attempting to use it. This method ensures that once a token is known to be invalid,
     * it is cleared from the cache, preventing further usage until a new token is retrieved.
     *
     * When another thread calls [getToken], it will find [State.Empty] and perform a new authorization.
     *
     * @param token The token to invalidate.
     */
    public fun invalidateToken(token: String) {
        cache.get().let { currentState ->
            if (currentState is State.Authorization && currentState.authorizeResponse.token == token) {
                // compareAndSet removes only the state that held this token; a fresher state
                // installed meanwhile is left untouched.
                cache.compareAndSet(currentState, State.Empty)
            }
        }
    }

    /**
     * Creates a new loading state and initiates an asynchronous authorization process.
     *
     * This function calls [AuthorizeMethod.authorize] to retrieve an authorization response and
     * updates the state with [State.Authorization] if authorization is successful. With timeout of 20 seconds.
     *
     * @return A [State.Loading] instance representing the ongoing authorization process.
     */
    private fun createLoadingState() = State.Loading(
        future = CompletableFuture.supplyAsync {
            // Taken before the call, so validUntil counts from the request start and errs early
            // rather than late by the round-trip time.
            val currentTime = System.currentTimeMillis()
            authorizeMethod.authorize().also { response ->
                response.getOrNull()?.let { authorization ->
                    cache.updateAndGet { prev ->
                        if (prev is State.Authorization && prev.startTime >= currentTime) {
                            prev
                        } else State.Authorization(
                            startTime = currentTime,
                            authorizeResponse = authorization
                        )
                    }
                }
            }
        }
            .orTimeout(20, TimeUnit.SECONDS)
    )

    private val cache = AtomicReference<State>(State.Empty)
    private val manualLoaders = ConcurrentLinkedQueue<State.Loading>()

    private sealed class State {

        data object Empty : State() {
            override val isValid: Boolean get() = false
            override val token: Result<String> get() = Result.failure(IllegalStateException("Token not available"))
        }

        data class Loading(
            val future: CompletableFuture<ApiResponse<AuthorizeResponse>>
        ) : State() {
            /**
             * A finished loader is never valid, so a completed failure or timeout is replaced on
             * the next call rather than cached.
             */
            override val isValid: Boolean get() = !future.isDone
            override val token: Result<String> get() = runCatching {
                // Unwraps both the future and the API result, so a timeout, a thrown error and a
                // failed response all become a failure here.
                future.get().result.getOrThrow().token
            }
        }

        data class Authorization(
            val startTime: Long,
            val authorizeResponse: AuthorizeResponse
        ) : State() {
            /**
             * Example: startTime 1000 ms and validFor 3600 seconds give validUntil 3601000 ms.
             */
            val validUntil: Long = startTime + authorizeResponse.validFor.toDuration(DurationUnit.SECONDS).inWholeMilliseconds

            override val isValid: Boolean get() = System.currentTimeMillis() < validUntil
            override val token: Result<String> get() = Result.success(authorizeResponse.token)
        }

        abstract val isValid: Boolean
        abstract val token: Result<String>
    }
}
