/*
 * Removes the logo through PosApi; it takes no id, so it acts on the one logo.
 */
package com.pos.shop.data

suspend fun deleteLogo(api: PosApi) = api.deleteLogo()
