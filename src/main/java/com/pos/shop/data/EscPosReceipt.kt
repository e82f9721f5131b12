/*
 * Turns a finished order, or a fixed test message, into a single ESC/POS byte stream for a thermal
 * printer. Each builder appends to one ByteArrayOutputStream in print order: reset, centered bold
 * heading, left-aligned body, then feed and cut. Command bytes take effect for the text written
 * after them, so their position matters. Text goes through escPosText to become CP437 bytes, and
 * two-column rows come from padTwoColumns so amounts sit at the right edge when they fit.
 */
package com.pos.shop.data

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

private val CP437: Charset = Charset.forName("CP437")

fun buildEscPosReceipt(
    order: OrderDetail,
    shopDisplayName: String,
    currency: String,
    timezone: String,
    paperWidthChars: Int = 32,
): ByteArray {
    // Clamps the width to 24..48 characters, so 20 becomes 24 and 80 becomes 48; every rule and
    // column below uses this value.
    val width = paperWidthChars.coerceIn(24, 48)
    val buffer = ByteArrayOutputStream()
    fun writeBytes(bytes: ByteArray) = buffer.write(bytes)
    fun line(text: String = "") = writeBytes(escPosText("$text\n"))
    fun rule() = line("-".repeat(width))

    writeBytes(EscPos.INIT)
    writeBytes(EscPos.ALIGN_CENTER)
    writeBytes(EscPos.BOLD_ON)
    // A blank shop name falls back to a fixed title, and take(width) cuts a long name to a single
    // printed line.
    line(shopDisplayName.ifBlank { "Shop POS" }.take(width))
    writeBytes(EscPos.BOLD_OFF)
    line("Sale receipt")
    writeBytes(EscPos.ALIGN_LEFT)
    rule()
    line("Order #${order.id}")
    line("Seller: ${order.sellerName}".take(width))
    line(formatTimestamp(order.createdAt, timezone).take(width))
    rule()

    order.lines.forEach { item ->
        line(item.name.take(width))
        val qty = orderLineAmountText(
            saleType = item.saleType,
            quantity = item.quantity,
            weightGrams = item.weightGrams,
            sellingPrice = item.sellingPrice,
            currency = currency,
        )
        line(padTwoColumns(qty, formatMoney(item.lineTotal, currency), width))
    }

    rule()
    writeBytes(EscPos.BOLD_ON)
    line(padTwoColumns("TOTAL", formatMoney(order.total, currency), width))
    writeBytes(EscPos.BOLD_OFF)
    // The feed comes before the cut, so the paper advances past the last printed line before it is
    // cut.
    writeBytes(EscPos.FEED_LINES)
    writeBytes(EscPos.CUT)

    return buffer.toByteArray()
}

/** Short test print to verify Bluetooth ESC/POS links. */
fun buildEscPosTestPage(shopDisplayName: String, paperWidthChars: Int = 32): ByteArray {
    val width = paperWidthChars.coerceIn(24, 48)
    val buffer = ByteArrayOutputStream()
    fun writeBytes(bytes: ByteArray) = buffer.write(bytes)
    fun line(text: String) = writeBytes(escPosText("$text\n"))

    writeBytes(EscPos.INIT)
    writeBytes(EscPos.ALIGN_CENTER)
    writeBytes(EscPos.BOLD_ON)
    line(shopDisplayName.ifBlank { "Shop POS" })
    writeBytes(EscPos.BOLD_OFF)
    line("Printer test OK")
    writeBytes(EscPos.ALIGN_LEFT)
    line("-".repeat(width))
    line("If you see this, Bluetooth ESC/POS works.")
    writeBytes(EscPos.FEED_LINES)
    writeBytes(EscPos.CUT)

    return buffer.toByteArray()
}

/**
 * Example at width 32: "TOTAL" and "12.50 USD" give maxLeft 22 and 18 spaces, exactly 32 chars; if
 * right alone exceeds the width, left becomes empty and the row keeps one space, so it runs past
 * the width.
 */
private fun padTwoColumns(left: String, right: String, width: Int): String {
    val minGap = 1
    val maxLeft = (width - right.length - minGap).coerceAtLeast(0)
    val l = left.take(maxLeft)
    val spaces = (width - l.length - right.length).coerceAtLeast(minGap)
    return l + " ".repeat(spaces) + right
}

private fun escPosText(value: String): ByteArray {
    // Replace symbols and typographic punctuation with plain ASCII stand-ins
    val cleaned = value
        .replace('\u20ac', 'E')
        .replace('\u00a3', 'L')
        .replace('\u00a5', 'Y')
        .replace('\u2014', '-')
        .replace('\u2013', '-')
        .replace('\u201c', '"')
        .replace('\u201d', '"')
        .replace('\u2019', '\'')
        .replace('\u00d7', 'x')
    // If CP437 encoding throws, falls back to ASCII, keeping printable characters and line breaks
    // and turning everything else into '?'.
    return try {
        cleaned.toByteArray(CP437)
    } catch (_: Exception) {
        cleaned.map { ch ->
            when {
                ch.code in 32..126 -> ch
                ch == '\n' || ch == '\r' -> ch
                else -> '?'
            }
        }.joinToString("").toByteArray(Charsets.US_ASCII)
    }
}
