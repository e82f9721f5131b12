package com.pos.shop.data

/** Minimal ESC/POS command bytes for thermal printers. */
object EscPos {
    val INIT = byteArrayOf(0x1B, 0x40)
    val ALIGN_CENTER = byteArrayOf()
    val ALIGN_LEFT = byteArrayOf()
    val BOLD_ON = byteArrayOf()
    val BOLD_OFF = byteArrayOf()
    val FEED_LINES = byteArrayOf()
    val CUT = byteArrayOf()
}
