/*
 * Creates a category through PosApi, trimming leading and trailing whitespace from the name; a
 * blank name is still sent, as an empty string.
 */
package com.pos.shop.data

suspend fun createCategory(api: PosApi, name: String) =
    api.createCategory(CatalogNameBody(name.trim()))
