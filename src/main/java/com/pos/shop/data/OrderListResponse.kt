/*
 * Wraps a list of order summaries under a single orders field.
 */
package com.pos.shop.data

data class OrderListResponse(
    val orders: List<OrderSummary>
)
