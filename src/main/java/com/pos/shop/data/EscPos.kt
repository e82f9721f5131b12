/*
 * Holds fixed ESC/POS command byte sequences that the receipt and test-page builders write between
 * text lines to set alignment, emphasis, feeding and cutting.
 */
package com.pos.shop.data

/** Minimal ESC/POS command bytes for thermal printers. */
object EscPos {
    val INIT = byteArrayOf(0x1B, 0x40)
    val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    val FEED_LINES = byteArrayOf(0x1B, 0x64, 0x04)
    val CUT = byteArrayOf(0x1D, 0x56, 0x00)
}
