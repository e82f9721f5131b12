/*
 * Describes one seller account; role falls back to SELLER when it is not given.
 */
package com.pos.shop.data

data class Seller(
    val id: Long,
    val username: String,
    val displayName: String,
    val role: String = "SELLER",
    val active: Boolean,
)
