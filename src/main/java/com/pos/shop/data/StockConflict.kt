/*
 * Pairs a barcode's stock count with the quantity requested for it.
 */
package com.pos.shop.data

data class StockConflict(
    val barcode: String,
    val stock: Int,
    val requested: Int,
)
