/*
 * Product fields without an id or update time, with sale type defaulting to UNIT.
 */
package com.pos.shop.data

data class ProductBody(
    val barcode: String,
    val name: String,
    val costPrice: String,
    val sellingPrice: String,
    val stockQuantity: Int,
    val saleType: String = "UNIT",
    val category: String?,
    val brand: String?,
    val notes: String?
)
