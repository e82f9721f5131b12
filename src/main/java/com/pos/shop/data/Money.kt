/*
 * Handles decimal money strings by converting them to whole cents, doing arithmetic on Long, and
 * printing them back with two decimals, which avoids floating point. Also validates typed amounts
 * and server addresses, formats ISO timestamps in a shop time zone, and builds report date ranges
 * from that zone's current date, falling back to UTC.
 */
package com.pos.shop.data

import java.net.URI
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

fun toCents(price: String): Long {
    val isNeg = price.startsWith("-")
    val value = if (isNeg) price.drop(1) else price
    val parts = value.split('.')
    val whole = parts[0].toLongOrNull() ?: 0L
    // Extra fraction digits are truncated, not rounded: "1.999" gives 199 and "2.5" gives 250; an
    // unparsable part counts as 0.
    val frac = parts.getOrElse(1) { "0" }.padEnd(2, '0').take(2).toLongOrNull() ?: 0L
    val cents = whole * 100 + frac
    return if (isNeg) -cents else cents
}

fun fromCents(cents: Long): String {
    val isNeg = cents < 0
    val abs = kotlin.math.abs(cents)
    val whole = abs / 100
    // Pads the remainder to two digits, so 5 prints as "0.05" and -150 as "-1.50".
    val frac = (abs % 100).toString().padStart(2, '0')
    return "${if (isNeg) "-" else ""}$whole.$frac"
}

fun multiplyMoney(price: String, quantity: Int): String = fromCents(toCents(price) * quantity)

fun sumMoney(values: List<String>): String = fromCents(values.sumOf { toCents(it) })

fun formatMoney(amount: String, currency: String): String = "$amount $currency"

fun normalizeMoney(input: String): String? {
    val s = input.trim()
    // Only digits with at most two decimals pass, so "-1", "1." and "1.234" return null, while
    // "007.5" becomes "7.50".
    if (!Regex("""\d+(\.\d{1,2})?""").matches(s)) return null
    val parts = s.split('.')
    val intPart = parts[0].trimStart('0').ifEmpty { "0" }
    if (intPart.length > 10) return null
    val frac = parts.getOrElse(1) { "" }.padEnd(2, '0').take(2)
    return "$intPart.$frac"
}

fun formatTimestamp(iso: String, timezone: String): String =
    try {
        val zone = ZoneId.of(timezone)
        val instant = Instant.parse(iso)
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(instant.atZone(zone))
    } catch (_: Exception) {
        // If the zone or timestamp fails to parse, shows the raw ISO text with T turned into a
        // space and a trailing Z dropped.
        iso.replace('T', ' ').removeSuffix("Z")
    }

fun shopToday(timezone: String): LocalDate =
    try {
        LocalDate.now(ZoneId.of(timezone))
    } catch (_: Exception) {
        LocalDate.now(ZoneOffset.UTC)
    }

fun rangeFor(
    preset: DatePreset,
    timezone: String,
    customFrom: LocalDate,
    customTo: LocalDate,
): Pair<LocalDate, LocalDate> {
    val today = shopToday(timezone)
    return when (preset) {
        DatePreset.Today -> today to today
        // Weeks start on Monday: a Wednesday yields Monday through that Wednesday.
        DatePreset.Week -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to today
        DatePreset.Month -> today.withDayOfMonth(1) to today
        DatePreset.Custom -> customFrom to customTo
    }
}

fun normalizeBaseUrl(input: String): String? {
    var value = input.trim().trimEnd('/')
    if (value.endsWith("/api", ignoreCase = true)) value = value.dropLast(4).trimEnd('/')
    if (!value.startsWith("http://") && !value.startsWith("https://")) return null
    return try {
        val url = URI(value)
        if (url.host.isNullOrBlank()) null else value
    } catch (_: Exception) {
        null
    }
}
