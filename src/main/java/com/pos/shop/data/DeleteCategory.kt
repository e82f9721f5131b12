/*
 * Deletes the category with the given id by delegating straight to PosApi.
 */
package com.pos.shop.data

suspend fun deleteCategory(api: PosApi, id: Long) = api.deleteCategory(id)
