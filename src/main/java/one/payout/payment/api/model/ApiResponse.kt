/*
 * Pairs an HTTP status code and raw body with a Result; the helper members only forward to that
 * Result.
 */
package one.payout.payment.api.model

data class ApiResponse<T>(
    val statusCode:Int,
    val raw:String,
    val result: Result<T>
) {
    val isSuccess: Boolean
        get() = result.isSuccess
    val isFailure: Boolean
        get() = result.isFailure
    fun getOrNull() = result.getOrNull()
    fun exceptionOrNull() = result.exceptionOrNull()
    fun getOrThrow() = result.getOrThrow()
}
