/*
 * Forwards a shop update body to PosApi's updateShop and returns the Response.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun updateShopRequest(api: PosApi, body: ShopUpdateBody): Response<ShopDto> =
    api.updateShop(body)
