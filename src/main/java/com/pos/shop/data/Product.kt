/*
 * A product with its prices held as strings, plus an optional cost price and sale type.
 */
package com.pos.shop.data

data class Product(
    val id: Long,
    val barcode: String,
    val name: String,
    val sellingPrice: String,
    val stockQuantity: Int,
    val category: String?,
    val brand: String? = null,
    val notes: String?,
    val updatedAt: String,
    val costPrice: String? = null,
    val saleType: String? = null
)
