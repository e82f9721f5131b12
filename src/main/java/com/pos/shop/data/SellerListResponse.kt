/*
 * Wraps a list of sellers in one object with a single sellers field.
 */
package com.pos.shop.data

data class SellerListResponse(val sellers: List<Seller>)
