/*
 * Forwards a seller body to PosApi's createSeller and returns the Retrofit Response unchanged.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun createSellerRequest(api: PosApi, body: SellerBody): Response<Seller> =
    api.createSeller(body)
