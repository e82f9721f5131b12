/*
 * Wraps a list of PlanDto entries under one plans field.
 */
package com.pos.shop.data

data class PlansResponse(
    val plans: List<PlanDto>
)
