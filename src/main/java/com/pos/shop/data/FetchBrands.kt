/*
 * Fetches the brands from PosApi and returns whatever that call returns, unchanged.
 */
package com.pos.shop.data

suspend fun fetchBrands(api: PosApi) = api.brands()
