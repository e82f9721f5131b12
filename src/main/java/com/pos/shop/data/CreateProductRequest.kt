/*
 * Forwards a product body to PosApi's createProduct and returns the Retrofit Response unchanged.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun createProductRequest(api: PosApi, body: ProductBody): Response<Product> =
    api.createProduct(body)
