/*
 * Wraps the current and new password in a PasswordRequest and sends it through PosApi, returning
 * that call's result.
 */
package com.pos.shop.data

suspend fun changePassword(api: PosApi, current: String, next: String) =
    api.changePassword(PasswordRequest(current, next))
