/*
 * Pairs an integer threshold with a list of products as one immutable value.
 */
package com.pos.shop.data

data class LowStockDto(val threshold: Int, val products: List<Product>)
