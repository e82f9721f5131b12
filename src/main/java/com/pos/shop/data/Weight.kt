package com.pos.shop.data

const val SALE_TYPE_UNIT = "UNIT"
const val SALE_TYPE_WEIGHT = "WEIGHT"

/**
 * Exact line total for weighed stock, computed entirely in grams and minor
 * units: `pricePerKg × weightGrams / 1000`, rounded half away from zero
 * to the currency's minor unit.
 */
fun weightLineTotalCents(pricePerKgMinor: Long, weightGrams: Int): Long {
    // Zero or negative weight always totals 0 rather than a negative amount.
    if (weightGrams <= 0) return 0L
    val numerator = weightGrams.toLong() * pricePerKgMinor
    // Adding or subtracting 500 before integer division rounds half away from zero, e.g. 1999 ×
    // 250 g = 499750 → 500 minor units.
    return if (numerator >= 0L) (numerator + 500L) / 1000L else (numerator - 500L) / 1000L
}

/** Display form of a weighed line's total. */
fun weightLineTotal(pricePerKg: String, weightGrams: Int): String =
    fromCents(weightLineTotalCents(toCents(pricePerKg), weightGrams))

/**
 * Parses a weight typed by the seller ("1.5", "1,5", "1.250", "0.75", "12") as
 * kilograms into an exact integer-gram count. Accepts at most 3 decimal places
 * (gram granularity); a fourth decimal place is rejected rather than
 * truncated/rounded.
 *
 * Returns null for malformed input.
 *
 * [allowZero] controls whether a parsed 0 weight is valid. Defaults to false.
 */
fun parseKgToGrams(raw: String, allowZero: Boolean = false): Int? {
    val cleaned = raw.trim()
    if (cleaned.isEmpty()) return null
    if (cleaned.startsWith("+") || cleaned.startsWith("-")) return null // weight can't be signed here
    // Allow a comma decimal separator only if there's no period already (e.g. "1,5"), else treat
    // a comma as a thousands separator to strip ("1,250.5").
    val normalized = if (cleaned.contains(',') && !cleaned.contains('.')) {
        cleaned.replace(',', '.')
    } else {
        // A period is already present here, so commas are treated as thousands separators and
        // dropped: "1,250.5" becomes 1250.5 kg.
        cleaned.replace(",", "")
    }
    if (!Regex("""\d{1,7}(\.\d{1,3})?""").matches(normalized)) return null
    val parts = normalized.split('.')
    val whole = parts[0].toIntOrNull() ?: return null
    // Padding makes the fraction count grams: ".5" becomes 500 and ".05" becomes 50, so "1.5"
    // yields 1500.
    val fraction = if (parts.size == 2) parts[1].padEnd(3, '0').toInt() else 0
    val grams = whole.toLong() * 1000 + fraction
    if (grams < 0) return null
    if (grams == 0L && !allowZero) return null
    // Seven whole digits allow up to 9,999,999 kg, so this cap is what limits weight to 100,000 kg
    // and keeps the value within Int.
    if (grams > 100_000_000) return null // sanity cap: 100,000 kg
    return grams.toInt()
}

/**
 * Formats an integer-gram count as a fixed-point kilogram string with exactly
 * 3 decimal places (e.g. 1500 → "1.500", 1 → "0.001"), avoiding floating
 * point entirely.
 */
fun formatGramsAsKg(grams: Int): String {
    val sign = if (grams < 0) "-" else ""
    // Grams are at most 100,000,000 from parsing, but Int.MIN_VALUE would stay negative under abs.
    val abs = kotlin.math.abs(grams)
    val whole = abs / 1000
    val frac = abs % 1000
    return "$sign$whole.${frac.toString().padStart(3, '0')}"
}

// --- display helpers for the UNIT-vs-WEIGHT switch ---

fun isWeightSale(saleType: String?): Boolean = saleType == SALE_TYPE_WEIGHT

/**
 * Any unknown or null sale type falls back to a unit sale.
 */
fun Product.resolvedSaleType(): String = if (isWeightSale(saleType)) SALE_TYPE_WEIGHT else SALE_TYPE_UNIT

/**
 * One order/receipt line's "how much" cell: `"<count> × <formatted price>"` for
 * a unit line, `"<formatted kg> × <formatted price> / kg"` for a weighed line.
 */
fun orderLineAmountText(
    saleType: String?,
    quantity: Int,
    weightGrams: Int,
    sellingPrice: String,
    currency: String,
): String =
    if (isWeightSale(saleType)) {
        "${formatGramsAsKg(weightGrams)} kg × ${formatMoney(sellingPrice, currency)} / kg"
    } else {
        "$quantity × ${formatMoney(sellingPrice, currency)}"
    }

/** Item-editor stock readback: `"<count>"` for a unit item, `"<kg> kg"` for a weighed item. */
fun stockLabel(saleType: String?, stockQuantity: Int): String =
    if (isWeightSale(saleType)) "${formatGramsAsKg(stockQuantity)} kg" else "$stockQuantity"

/** Plain-text sale receipt for an order. */
fun buildReceiptText(
    order: OrderDetail,
    currency: String,
    timezone: String,
): String = buildString {
    appendLine("Sale receipt")
    appendLine("Order #${order.id}")
    appendLine("Seller: ${order.sellerName}")
    appendLine("Time: ${formatTimestamp(order.createdAt, timezone)}")
    appendLine("--------------------------------")
    for (line in order.lines) {
        appendLine(line.name)
        appendLine("  ${orderLineAmountText(line.saleType, line.quantity, line.weightGrams, line.sellingPrice, currency)} = ${formatMoney(line.lineTotal, currency)}")
    }
    appendLine("--------------------------------")
    appendLine("Total ${formatMoney(order.total, currency)}")
}
