/*
 * Checks the ESC/POS bytes for an order with one unit line and one weight line, at 32 and 80
 * columns. Bytes are decoded as ISO-8859-1, so commands and text compare as strings with one char
 * per byte.
 */
package com.pos.shop.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosReceiptTest {
    private val order = OrderDetail(
        7, 2, "Sam Seller", "2026-01-02T03:04:05Z", "4.60",
        listOf(
            OrderLine(11, "5000111", "Cola 330ml", 2, "1.50", "3.00"),
            OrderLine(13, "2000333", "Apples", 1, "3.20", "1.60", saleType = "WEIGHT", weightGrams = 500),
        ),
    )

    private fun text(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1)

    @Test
    fun aReceiptHasItsCommandsLinesAndTotalsInPlace() {
        val receipt = text(buildEscPosReceipt(order, "Corner Shop", "AED", "Asia/Dubai", 32))
        val lines = receipt.split('\n')
        assertTrue(receipt.startsWith(text(EscPos.INIT + EscPos.ALIGN_CENTER + EscPos.BOLD_ON) + "Corner Shop\n"))
        assertTrue(receipt.endsWith(text(EscPos.FEED_LINES + EscPos.CUT)))
        assertTrue("Order #7" in lines)
        // The timestamp 03:04 UTC shows as 07:04 in Asia/Dubai, four hours ahead.
        assertTrue("2026-01-02 07:04" in lines)
        assertTrue("2 x 1.50 AED            3.00 AED" in lines)
        // The left text is cut to 23 chars so that one space and the 8-char amount fill 32
        // columns, which drops the "g" of "kg".
        assertTrue("0.500 kg x 3.20 AED / k 1.60 AED" in lines)
        assertTrue(text(EscPos.BOLD_ON) + "TOTAL                   4.60 AED" in lines)
        assertTrue(lines.filter { it.startsWith("---") }.all { it.length == 32 })
    }

    @Test
    fun widthIsKeptWithinPaperLimits() {
        val wide = text(buildEscPosReceipt(order, "", "AED", "UTC", 80)).split('\n')
        assertTrue("Shop POS" in wide.first())
        // A requested width of 80 gives 48-column separators, and an empty shop name falls back to
        // "Shop POS" in the header.
        assertEquals(48, wide.first { it.startsWith("---") }.length)
        assertTrue(text(buildEscPosTestPage("Corner Shop", 32)).contains("Printer test OK"))
    }
}
