package com.pos.shop.data

// ---- Settings ---------------------------------------------------------------
data class SettingsDto(
    val currencyLabel: String,
    val timezone: String,
    val shop: ShopDto? = null,
)
