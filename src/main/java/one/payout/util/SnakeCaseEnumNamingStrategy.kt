/*
 * Supplies Jackson with enum names by reusing its property snake-case translator.
 */
package one.payout.util

import com.fasterxml.jackson.databind.EnumNamingStrategy
import com.fasterxml.jackson.databind.PropertyNamingStrategies

object SnakeCaseEnumNamingStrategy : EnumNamingStrategy {
    /**
     * For example, STORE_CARD becomes store_card.
     */
    override fun convertEnumToExternalName(enumName: String?): String =
        PropertyNamingStrategies.SnakeCaseStrategy.INSTANCE.translate(enumName)
}
