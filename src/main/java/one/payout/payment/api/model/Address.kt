/*
 * Holds a postal address; Jackson maps the two address lines to the JSON keys address_line_1 and
 * address_line_2.
 */
package one.payout.payment.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Address(
    val name: String,
    @JsonProperty("address_line_1") val addressLine1: String,
    @JsonProperty("address_line_2") val addressLine2: String,
    val postalCode: String,
    val city: String,
    val countryCode: String,
)
