/*
 * Plan with a code, a name, a price string and an optional maxProducts limit that defaults to
 * null.
 */
package com.pos.shop.data

data class PlanDto(
    val code: String,
    val name: String,
    val priceAedMonth: String,
    val maxProducts: Int? = null
)
