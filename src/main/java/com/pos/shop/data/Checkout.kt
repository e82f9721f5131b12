/*
 * Sends the given checkout lines to PosApi as one CheckoutRequest, passing the list unchanged.
 */
package com.pos.shop.data

suspend fun checkout(api: PosApi, lines: List<CheckoutLine>) = api.checkout(CheckoutRequest(lines))
