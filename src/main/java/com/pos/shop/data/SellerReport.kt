/*
 * Holds sales figures for one seller, with money amounts kept as strings.
 */
package com.pos.shop.data

data class SellerReport(
    val sellerId: Long,
    val sellerName: String,
    val orderCount: Int,
    val revenue: String,
    val grossProfit: String,
)
