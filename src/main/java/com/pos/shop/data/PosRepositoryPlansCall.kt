/*
 * Fetches plans and returns the unprocessed Retrofit response to the caller.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.plansCall(): Response<PlansResponse> = plans()
