/*
 * A sealed set of three data-class cases, so a when expression over ScannerPanel must cover each
 * one.
 */
package com.pos.shop.ui

import com.pos.shop.data.Product

/** Which panel the scanner screen has open. */
sealed interface ScannerPanel {
    data class UnitQty(
        val barcode: String,
        val name: String,
        val quantity: Int,
        val stock: Int,
    ) : ScannerPanel

    /**
     * Holds the whole Product, unlike the other cases, which carry only barcode, name and stock.
     */
    data class WeightPrompt(val product: Product) : ScannerPanel

    data class WeightEdit(
        val barcode: String,
        val name: String,
        val weightGrams: Int,
        val stock: Int,
    ) : ScannerPanel
}
