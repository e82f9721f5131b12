/*
 * Condensed order with its seller, creation time, item count and total, but no lines.
 */
package com.pos.shop.data

data class OrderSummary(
    val id: Long,
    val sellerId: Long,
    val sellerName: String,
    val createdAt: String,
    val itemCount: Int,
    val total: String
)
