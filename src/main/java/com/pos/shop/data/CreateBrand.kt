/*
 * Creates a brand through PosApi, trimming leading and trailing whitespace from the name; a blank
 * name is still sent, as an empty string.
 */
package com.pos.shop.data

suspend fun createBrand(api: PosApi, name: String) = api.createBrand(CatalogNameBody(name.trim()))
