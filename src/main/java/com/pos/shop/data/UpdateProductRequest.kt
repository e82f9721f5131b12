/*
 * Sends a product body for the given id to PosApi's updateProduct.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun updateProductRequest(api: PosApi, id: Long, body: ProductBody): Response<Product> =
    api.updateProduct(id, body)
