package com.pos.shop.data

/** Body for creating a category or a brand by name. */
data class CatalogNameBody(val name: String)
