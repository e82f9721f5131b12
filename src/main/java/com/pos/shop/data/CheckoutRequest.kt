/*
 * Holds the list of CheckoutLine entries that make up one request.
 */
package com.pos.shop.data

data class CheckoutRequest(
    val lines: List<CheckoutLine>,
)
