/*
 * Deletes the product with the given id by delegating straight to PosApi.
 */
package com.pos.shop.data

suspend fun deleteProduct(api: PosApi, id: Long) = api.deleteProduct(id)
