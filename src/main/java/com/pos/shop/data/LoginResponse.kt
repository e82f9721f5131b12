/*
 * Bundles a token, role, display name and password-change flag; the shop is optional and defaults
 * to null.
 */
package com.pos.shop.data

data class LoginResponse(
    val token: String,
    val role: String,
    val displayName: String,
    val mustChangePassword: Boolean,
    val shop: ShopDto? = null,
)
