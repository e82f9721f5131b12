/*
 * Pairs a report summary with a per-seller breakdown that may be null.
 */
package com.pos.shop.data

data class ReportDto(
    val summary: ReportSummary,
    val bySeller: List<SellerReport>?
)
