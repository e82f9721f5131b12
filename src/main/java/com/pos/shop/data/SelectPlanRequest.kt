/*
 * Wraps a plan code in PlanSelectBody and sends it to PosApi's selectPlan.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun selectPlanRequest(api: PosApi, planCode: String): Response<ShopDto> =
    api.selectPlan(PlanSelectBody(planCode))
