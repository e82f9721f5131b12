/*
 * Sends a seller body for the given id to PosApi's updateSeller.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun updateSellerRequest(api: PosApi, id: Long, body: SellerBody): Response<Seller> =
    api.updateSeller(id, body)
