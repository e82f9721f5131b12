/*
 * Carries a currency label and timezone, optionally with the full shop.
 */
package com.pos.shop.data

data class SettingsDto(
    val currencyLabel: String,
    val timezone: String,
    val shop: ShopDto? = null,
)
