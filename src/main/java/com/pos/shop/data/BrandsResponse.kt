package com.pos.shop.data

/** Envelope for the list of brands. */
data class BrandsResponse(val brands: List<CatalogItem>)
