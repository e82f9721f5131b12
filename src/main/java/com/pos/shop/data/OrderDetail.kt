/*
 * One full order with its seller, creation time, total and line items.
 */
package com.pos.shop.data

data class OrderDetail(
    val id: Long,
    val sellerId: Long,
    val sellerName: String,
    val createdAt: String,
    val total: String,
    val lines: List<OrderLine>
)
