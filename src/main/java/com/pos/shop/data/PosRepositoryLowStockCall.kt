/*
 * Requests low-stock data for the given threshold and returns the raw response.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.lowStockCall(threshold: Int): Response<LowStockDto> =
    lowStock(threshold)
