/*
 * Calls logout and returns the raw Retrofit response, unchecked for errors.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.logoutCall(): Response<OkResponse> = logout()
