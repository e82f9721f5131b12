/*
 * Carries the current and new password together in one request body.
 */
package com.pos.shop.data

data class PasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
