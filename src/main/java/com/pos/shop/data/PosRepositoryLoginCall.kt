/*
 * Logs in with the shop name trimmed and lowercased, the username trimmed, and the password sent
 * as given.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.loginCall(
    shopName: String,
    username: String,
    password: String,
): Response<LoginResponse> = login(
    LoginRequest(
        shopName.trim().lowercase(),
        username.trim(),
        password,
    ),
)
