package com.pos.shop.data

/** Outcome of sending a payload to the Bluetooth printer. */
sealed interface PrintResult {
    data object Ok : PrintResult
    /**
     * A failure carries only a message string, with no exception or error code.
     */
    data class Err(val message: String) : PrintResult
}
