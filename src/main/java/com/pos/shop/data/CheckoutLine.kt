/*
 * One barcode with a quantity, plus optional grams that default to null.
 */
package com.pos.shop.data

data class CheckoutLine(
    val barcode: String,
    val quantity: Int,
    val weightGrams: Int? = null,
)
