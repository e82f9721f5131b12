/*
 * Fetches shop data as a raw Retrofit response, unchecked for errors.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.shopCall(): Response<ShopDto> = shop()
