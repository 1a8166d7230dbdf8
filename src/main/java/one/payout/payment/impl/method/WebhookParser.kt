/*
 * Parses a webhook JSON string into a Webhook by reading it into an internal record, checking its
 * nonce and signature against the external id and type, then converting it. Failures while reading
 * or checking the signature are thrown as PayoutClientException. Problems with the nested data
 * payload are instead captured in the returned Webhook's data Result.
 */
package one.payout.payment.impl.method

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.treeToValue
import io.github.oshai.kotlinlogging.KotlinLogging
import one.payout.payment.api.PayoutClient.PayoutClientException
import one.payout.payment.api.model.Webhook
import one.payout.payment.impl.PayoutSigner

private val logger = KotlinLogging.logger {}

object WebhookParser : ClientMethod<Webhook, String>(logger) {
    override fun execute(
        data: String,
        clientContext: ClientContext,
    ): Webhook {
        try {
            val webhook = objectMapper.readValue<WebhookInternal>(data)
            checkSignature(webhook, clientContext.signer)
            return toWebhook(webhook)
        } catch (e: Throwable) {
            // An invalid signature's PayoutClientException is rethrown unchanged; anything else,
            // such as a missing required field failing Kotlin construction, is wrapped.
            throw if (e is PayoutClientException) {
                e
            } else {
                PayoutClientException("Failed to parse webhook: $e", e)
            }
        }
    }

    private fun checkSignature(
        webhook: WebhookInternal,
        signer: PayoutSigner,
    ) {
        // Only externalId and type are passed as tokens, in that order; object and data are not
        // among them.
        val isSignatureValid =
            signer.isSignatureValid(
                nonce = webhook.nonce,
                signature = webhook.signature,
                tokens =
                    arrayOf(
                        webhook.externalId,
                        webhook.type,
                    ),
            )
        if (!isSignatureValid) {
            throw PayoutClientException("Signature of webhook is invalid")
        }
    }

    private fun toWebhook(webhook: WebhookInternal): Webhook =
        Webhook(
            externalId = webhook.externalId,
            `object` = webhook.`object`,
            type = webhook.type,
            data = parseData(webhook),
        )

    /**
     * runCatching turns an unsupported object or data type into a failed Result rather than
     * aborting the parse; by this point the signature has already passed.
     */
    private fun parseData(webhook: WebhookInternal): Result<Any> =
        runCatching {
            if (webhook.`object` != "webhook") {
                throw PayoutClientException("Unsupported object: ${webhook.`object`}")
            }
            // Dispatches on the nested data's own "object" field; if that field is absent the
            // value is null and falls to the else branch.
            when (val dataObject = webhook.data["object"]?.asText()) {
                "checkout" -> {
                    objectMapper.treeToValue<Webhook.WebhookCheckout>(webhook.data)
                }

                "payu_token" -> {
                    objectMapper.treeToValue<Webhook.PayuToken>(webhook.data)
                }

                else -> {
                    throw PayoutClientException("Unsupported data object: $dataObject")
                }
            }
        }

    /**
     * Raw payload shape; data stays a JsonNode so its concrete type is chosen only after the
     * signature check.
     */
    private data class WebhookInternal(
        val externalId: String,
        val `object`: String,
        val type: String,
        val nonce: String,
        val signature: String,
        val data: JsonNode,
    )
}
