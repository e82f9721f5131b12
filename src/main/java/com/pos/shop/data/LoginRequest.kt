/*
 * Groups a shop name, username and password into one immutable value with structural equality.
 */
package com.pos.shop.data

data class LoginRequest(
    val shopName: String,
    val username: String,
    val password: String,
)
