/*
 * Uploads a multipart logo part that the caller builds, via PosApi's uploadLogo.
 */
package com.pos.shop.data

import okhttp3.MultipartBody
import retrofit2.Response

suspend fun uploadLogoRequest(api: PosApi, part: MultipartBody.Part): Response<ShopDto> =
    api.uploadLogo(part)
