/*
 * One product line of an order, with prices held as strings; costPrice and saleType may be null,
 * and weightGrams defaults to zero.
 */
package com.pos.shop.data

data class OrderLine(
    val productId: Long,
    val barcode: String,
    val name: String,
    val quantity: Int,
    val sellingPrice: String,
    val lineTotal: String,
    val costPrice: String? = null,
    val saleType: String? = null,
    val weightGrams: Int = 0
)
