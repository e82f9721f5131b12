/*
 * Optional error text, per-field messages and StockConflict entries, each defaulting to null.
 */
package com.pos.shop.data

data class ErrorResponse(
    val error: String? = null,
    val fields: Map<String, String>? = null,
    val conflicts: List<StockConflict>? = null,
)
