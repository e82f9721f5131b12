/*
 * Holds aggregate sales totals, with every money amount kept as a string rather than a number.
 */
package com.pos.shop.data

data class ReportSummary(
    val orderCount: Int,
    val unitsSold: Int,
    val revenue: String,
    val cost: String,
    val grossProfit: String,
)
