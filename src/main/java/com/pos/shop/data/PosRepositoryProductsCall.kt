package com.pos.shop.data

import retrofit2.Response

// A blank query is sent as no query at all.
internal suspend fun PosApi.productsCall(query: String): Response<ProductListResponse> =
    products(query.trim().takeIf(String::isNotBlank))
