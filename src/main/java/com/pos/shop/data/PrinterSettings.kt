/*
 * Holds the chosen receipt printer and its print options, where a blank address means none is set.
 */
package com.pos.shop.data

data class PrinterSettings(
    val address: String = "",
    val name: String = "",
    val paperWidthChars: Int = 32,
    val autoPrint: Boolean = true,
) {
    val isConfigured: Boolean get() = address.isNotBlank()
}
