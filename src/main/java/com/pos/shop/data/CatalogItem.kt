/*
 * Immutable pair of a numeric id and a name, listed by CategoriesResponse.
 */
package com.pos.shop.data

data class CatalogItem(
    val id: Long,
    val name: String,
)
