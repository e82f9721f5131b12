/*
 * Shop settings to update; only phone, email and logo URL may be null.
 */
package com.pos.shop.data

data class ShopUpdateBody(
    val displayName: String,
    val phone: String?,
    val email: String?,
    val logoUrl: String?,
    val currencyLabel: String,
    val timezone: String,
)
