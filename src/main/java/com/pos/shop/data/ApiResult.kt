/*
 * Results are Ok with a value, or Err carrying a message, an optional code and stock conflicts.
 */
package com.pos.shop.data

/** Uniform success/failure wrapper. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val message: String, val code: Int = 0, val conflicts: List<StockConflict> = emptyList()) : ApiResult<Nothing>
}
