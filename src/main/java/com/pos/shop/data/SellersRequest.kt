/*
 * Fetches the seller list from PosApi; the caller checks the response status.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun sellersRequest(api: PosApi): Response<SellerListResponse> = api.sellers()
