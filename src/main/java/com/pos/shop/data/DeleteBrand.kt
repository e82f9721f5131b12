/*
 * Deletes the brand with the given id by delegating straight to PosApi.
 */
package com.pos.shop.data

suspend fun deleteBrand(api: PosApi, id: Long) = api.deleteBrand(id)
