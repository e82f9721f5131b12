/*
 * Lists orders by from, to and an optional, nullable sellerId.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.ordersCall(
    from: String,
    to: String,
    sellerId: Long?,
): Response<OrderListResponse> = orders(from, to, sellerId)
