package com.pos.shop.data

/**
 * Money stays in decimal strings; totals come from the shared money helpers rather than floating
 * arithmetic.
 */
data class CartLine(
    val barcode: String,
    val name: String,
    /** Price the line bills at — decimal string. */
    val sellingPrice: String,
    /** Sale type; decides whether the line is weight-priced. */
    val saleType: String,
    /** Unit count. */
    val quantity: Int,
    /** Grams for weight lines. */
    val weightGrams: Int,
    /** Stock on hand. */
    val stock: Int,
) {
    /**
     * Weight lines bill by grams, so quantity plays no part in their total.
     */
    val isWeight: Boolean get() = isWeightSale(saleType)

    /** The line total: weight-priced by grams, otherwise price times quantity. */
    val lineTotal: String
        get() = if (isWeight) weightLineTotal(sellingPrice, weightGrams)
        else multiplyMoney(sellingPrice, quantity)
}
