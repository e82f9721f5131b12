/*
 * Bundles the server address, shop identity, login token, role and plan limits into one immutable
 * value; every field has a default, so Session() is a valid empty starting state.
 */
package com.pos.shop.data

data class Session(
    val baseUrl: String = "",
    val shopName: String = "",
    val shopDisplayName: String = "",
    val token: String? = null,
    val role: String? = null,
    val displayName: String? = null,
    val mustChangePassword: Boolean = false,
    val currency: String = "USD",
    val timezone: String = "UTC",
    val planName: String = "Free",
    val productCount: Int = 0,
    val maxProducts: Int? = 100,
    val canAddProduct: Boolean = true,
)
