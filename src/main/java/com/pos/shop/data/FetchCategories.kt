/*
 * Fetches the categories from PosApi and returns whatever that call returns, unchanged.
 */
package com.pos.shop.data

suspend fun fetchCategories(api: PosApi) = api.categories()
