/*
 * Asks PosApi for a report over the from and to strings; sellerId may be null.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun reportRequest(
    api: PosApi,
    from: String, to: String, sellerId: Long?
): Response<ReportDto> = api.report(from, to, sellerId)
