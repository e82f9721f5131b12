/*
 * Trims the currency and timezone strings before sending them to updateSettings as SettingsDto.
 */
package com.pos.shop.data

import retrofit2.Response

suspend fun updateSettingsRequest(api: PosApi, currency: String, timezone: String): Response<SettingsDto> =
    api.updateSettings(SettingsDto(currency.trim(), timezone.trim()))
