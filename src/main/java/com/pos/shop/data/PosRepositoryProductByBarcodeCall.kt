/*
 * Looks up a product by barcode, trimming whitespace before sending it.
 */
package com.pos.shop.data

import retrofit2.Response

internal suspend fun PosApi.productByBarcodeCall(barcode: String): Response<Product> =
    productByBarcode(barcode.trim())
