/*
 * Stores printer settings in private shared preferences and mirrors them in a StateFlow, so
 * observers see each change at once. The flow starts from a read of the stored values when the
 * store is built. Each setter writes its keys with asynchronous apply and then replaces the flow
 * value with a copy that changes only the affected fields, keeping the untouched settings as they
 * were.
 */
package com.pos.shop.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PrinterStore(context: Context) {
    private val prefs = context.getSharedPreferences("pos_printer", Context.MODE_PRIVATE)
    /**
     * read() uses prefs, so this line must stay below the prefs declaration; it also clamps a
     * stored width outside 32 to 48.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PrinterSettings> = _state.asStateFlow()

    private fun read() = PrinterSettings(
        address = prefs.getString(KEY_ADDRESS, "") ?: "",
        name = prefs.getString(KEY_NAME, "") ?: "",
        paperWidthChars = prefs.getInt(KEY_WIDTH, 32).coerceIn(32, 48),
        autoPrint = prefs.getBoolean(KEY_AUTO, true),
    )

    fun savePrinter(address: String, name: String) {
        prefs.edit().putString(KEY_ADDRESS, address).putString(KEY_NAME, name).apply()
        _state.value = _state.value.copy(address = address, name = name)
    }

    fun clearPrinter() {
        prefs.edit().remove(KEY_ADDRESS).remove(KEY_NAME).apply()
        _state.value = _state.value.copy(address = "", name = "")
    }

    /**
     * Example: 40 or 44 become 48, while 39 or 0 become 32.
     */
    fun setPaperWidth(chars: Int) {
        // Snap to one of the two supported widths
        val v = if (chars >= 40) 48 else 32
        prefs.edit().putInt(KEY_WIDTH, v).apply()
        _state.value = _state.value.copy(paperWidthChars = v)
    }

    fun setAutoPrint(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO, enabled).apply()
        _state.value = _state.value.copy(autoPrint = enabled)
    }

    private companion object {
        const val KEY_ADDRESS = "address"
        const val KEY_NAME = "name"
        const val KEY_WIDTH = "paper_width"
        const val KEY_AUTO = "auto_print"
    }
}
