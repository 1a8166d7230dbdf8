// A stand-in for the payment API server, which can't be had here: a small working replacement for
// the calls that PayoutClient makes (authorize, create and retrieve checkouts), listening on
// 127.0.0.1 only, for the example, local runs and the tests. It takes no payment, so its checkouts
// never become paid, and it sends no webhooks.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID

class PaymentApiStandIn(port: Int, private val clientId: String, private val clientSecret: String) {
    private val mapper = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokenExpiries = HashMap<String, Long>()
    private val checkouts = HashMap<Long, ObjectNode>()
    private val checkoutIdsByIdempotencyKey = HashMap<String, Long>()
    private var nextCheckoutId = 1L

    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v1/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = runCatching { route(exchange) }.getOrElse { 400 to error("Bad request: $it") }
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "POST" && path == "/api/v1/authorize") return authorize(readBody(exchange))
        if (!isAuthorized(exchange)) return 401 to error("Invalid or expired token")
        val checkoutId = path.removePrefix("/api/v1/checkouts/")
        return when {
            method == "POST" && path == "/api/v1/checkouts" ->
                createCheckout(readBody(exchange), exchange.requestHeaders.getFirst("Idempotency-Key"))
            method == "GET" && checkoutId != path -> retrieveCheckout(checkoutId.toLongOrNull())
            else -> 404 to error("No such resource: $method $path")
        }
    }

    private fun authorize(request: JsonNode): Pair<Int, Any> {
        if (request.path("client_id").asText() != clientId || request.path("client_secret").asText() != clientSecret)
            return 401 to error("Invalid client credentials")
        val token = UUID.randomUUID().toString()
        tokenExpiries[token] = System.currentTimeMillis() + TOKEN_VALID_FOR_SECONDS * 1000L
        return 200 to mapOf("token" to token, "valid_for" to TOKEN_VALID_FOR_SECONDS)
    }

    private fun isAuthorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiry = token?.let { tokenExpiries[it] } ?: return false
        return System.currentTimeMillis() < expiry
    }

    private fun createCheckout(request: ObjectNode, idempotencyKey: String?): Pair<Int, Any> {
        if (request.path("signature").asText() != signature(request.path("nonce").asText(), request))
            return 400 to error("Invalid signature")
        idempotencyKey?.let { checkoutIdsByIdempotencyKey[it] }?.let { return 200 to signed(checkouts.getValue(it)) }
        val id = nextCheckoutId++
        val checkout = request.deepCopy().apply {
            remove(listOf("nonce", "signature"))
            put("id", id)
            put("idempotency_key", idempotencyKey)
            put("object", "checkout")
            putNull("payment")
            put("status", "processing")
            put("checkout_url", "http://127.0.0.1:$port/checkouts/$id")
        }
        checkouts[id] = checkout
        idempotencyKey?.let { checkoutIdsByIdempotencyKey[it] = id }
        return 200 to signed(checkout)
    }

    private fun retrieveCheckout(id: Long?): Pair<Int, Any> =
        id?.let { checkouts[it] }?.let { 200 to signed(it) } ?: (404 to error("Checkout $id not found"))

    /** A copy of the checkout with a fresh nonce and the signature over amount|currency|external_id|nonce|secret. */
    private fun signed(checkout: ObjectNode): ObjectNode = checkout.deepCopy().apply {
        val nonce = UUID.randomUUID().toString()
        put("nonce", nonce)
        put("signature", signature(nonce, this))
    }

    private fun signature(nonce: String, checkout: JsonNode): String =
        listOf(checkout.path("amount").asText(), checkout.path("currency").asText(), checkout.path("external_id").asText(), nonce, clientSecret)
            .joinToString("|")
            .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHexString() }

    private fun readBody(exchange: HttpExchange): ObjectNode = mapper.readTree(exchange.requestBody) as ObjectNode

    private fun error(message: String) = mapOf("errors" to message)

    companion object {
        const val TOKEN_VALID_FOR_SECONDS = 3600
    }
}

/** Arguments: port (8089), client id (demo-client), client secret (demo-secret). */
fun main(args: Array<String>) {
    val standIn = PaymentApiStandIn(
        args.getOrNull(0)?.toInt() ?: 8089,
        args.getOrElse(1) { "demo-client" },
        args.getOrElse(2) { "demo-secret" },
    ).start()
    println("Payment API stand-in listening on http://127.0.0.1:${standIn.port}")
}
