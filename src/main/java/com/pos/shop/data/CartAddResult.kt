package com.pos.shop.data

/**
 * Outcome of scanning a barcode into the cart.
 *
 * [NeedsWeight] — the product is weight-priced and needs a weight before it can be added.
 */
sealed interface CartAddResult {
    /**
     * The line as it stands after the scan, with its current quantity, grams and stock.
     */
    data class Added(
        val barcode: String,
        val name: String,
        val saleType: String,
        val quantity: Int,
        val weightGrams: Int,
        val stock: Int,
    ) : CartAddResult

    /**
     * Carries the whole product so the weight prompt can price it and retry the add.
     */
    data class NeedsWeight(val product: Product) : CartAddResult

    data class Rejected(val message: String) : CartAddResult
}
