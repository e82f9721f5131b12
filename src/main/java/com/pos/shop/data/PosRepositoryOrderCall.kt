/*
 * Fetches one order's detail by id as a raw Retrofit response.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.orderCall(id: Long): Response<OrderDetail> = order(id)
