/*
 * Totals unitPrice times quantity across products; an empty iterable yields 0.
 */
package one.payout.payment.api.model

object ProductExtensions {
    fun Iterable<Product>.totalPrice(): Int = fold(0) { acc, product -> acc + product.unitPrice * product.quantity }
}
