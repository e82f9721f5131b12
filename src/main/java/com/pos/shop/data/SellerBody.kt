/*
 * Carries editable seller fields; only password is nullable, so a body can leave it out.
 */
package com.pos.shop.data

data class SellerBody(
    val displayName: String,
    val username: String,
    val password: String?,
    val role: String,
    val active: Boolean,
)
