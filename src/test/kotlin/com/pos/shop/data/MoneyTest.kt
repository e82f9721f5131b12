/*
 * Unit tests for the pure helpers: money strings held as Long cents, price input normalization,
 * server URL cleanup, timestamps shown in the shop's zone, and date ranges for report presets.
 */
package com.pos.shop.data

import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    @Test
    fun centsRoundTrip() {
        assertEquals(1250L, toCents("12.5"))
        assertEquals(-5L, toCents("-0.05"))
        assertEquals("-0.05", fromCents(-5))
        assertEquals("4.50", multiplyMoney("1.50", 3))
        assertEquals("3.15", sumMoney(listOf("1.10", "2.05")))
    }

    @Test
    fun pricesTakeUpToTwoDecimals() {
        assertEquals("12.50", normalizeMoney(" 12.5 "))
        assertEquals("7.00", normalizeMoney("007"))
        // Each is rejected: three decimals, a trailing dot, letters, a negative, an empty string
        // and an 11-digit amount.
        listOf("1.234", "1.", "abc", "-1", "", "12345678901").forEach { assertNull(it, normalizeMoney(it)) }
    }

    @Test
    fun serverAddressesLoseTrailingSlashesAndTheApiSuffix() {
        assertEquals("http://127.0.0.1:8080", normalizeBaseUrl(" http://127.0.0.1:8080/// "))
        assertEquals("https://shop.test", normalizeBaseUrl("https://shop.test/api/"))
        assertNull(normalizeBaseUrl("shop.test"))
        // A host with no scheme, or a scheme with no host, gives null.
        assertNull(normalizeBaseUrl("http://"))
    }

    @Test
    fun timestampsShowInTheShopZoneOrAsSent() {
        assertEquals("2026-01-02 07:04", formatTimestamp("2026-01-02T03:04:05Z", "Asia/Dubai"))
        // An unknown zone id leaves the time as sent, cut to minutes.
        assertEquals("2026-01-02 03:04", formatTimestamp("2026-01-02T03:04Z", "Not/AZone"))
    }

    @Test
    fun presetsCoverTodayTheWeekFromMondayAndTheMonth() {
        val today = shopToday("UTC")
        val some = LocalDate.of(2026, 3, 4)
        // Today, Week and Month ignore the given dates; only Custom returns them as given.
        assertEquals(today to today, rangeFor(DatePreset.Today, "UTC", some, some))
        rangeFor(DatePreset.Week, "UTC", some, some).let {
            assertEquals(DayOfWeek.MONDAY, it.first.dayOfWeek)
            assertEquals(today, it.second)
        }
        assertEquals(today.withDayOfMonth(1), rangeFor(DatePreset.Month, "UTC", some, some).first)
        assertEquals(some to some.plusDays(2), rangeFor(DatePreset.Custom, "UTC", some, some.plusDays(2)))
    }
}
