/*
 * Result holding an ok flag that defaults to true and a mustChangePassword flag that defaults to
 * false.
 */
package com.pos.shop.data

data class OkResponse(
    val ok: Boolean = true,
    val mustChangePassword: Boolean = false
)
