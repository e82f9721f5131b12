/*
 * Wraps a list of products in one object under a products field.
 */
package com.pos.shop.data

data class ProductListResponse(
    val products: List<Product>
)
