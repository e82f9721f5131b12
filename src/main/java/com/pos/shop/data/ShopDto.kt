/*
 * Describes a shop: identity, contact details, currency, timezone, active flag and plan
 * entitlements. SessionStore keeps its names, currency, timezone, plan name, product count,
 * product limit and add-product flag, storing a null limit as -1.
 */
package com.pos.shop.data

data class ShopDto(
    val id: Long,
    val shopName: String,
    val displayName: String,
    val phone: String? = null,
    val email: String? = null,
    val logoUrl: String? = null,
    val currencyLabel: String,
    val timezone: String,
    val active: Boolean = true,
    // Plan entitlements.
    val planCode: String? = null,
    val plan: PlanDto? = null,
    val requestedPlan: PlanDto? = null,
    val planExpired: Boolean = false,
    val planExpiresAt: String? = null,
    val productCount: Int = 0,
    /** null = unlimited */
    val maxProducts: Int? = null,
    val canAddProduct: Boolean = true,
)
