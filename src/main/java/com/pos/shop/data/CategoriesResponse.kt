/*
 * Wraps a list of CatalogItem entries under a single categories field.
 */
package com.pos.shop.data

data class CategoriesResponse(
    val categories: List<CatalogItem>,
)
