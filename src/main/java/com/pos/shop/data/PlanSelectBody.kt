/*
 * Body that names a single plan by its planCode string.
 */
package com.pos.shop.data

data class PlanSelectBody(
    val planCode: String
)
