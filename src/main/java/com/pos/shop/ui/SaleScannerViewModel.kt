/*
 * Runs the sale screen's scan flow. A barcode from the camera or from manual entry is looked up
 * through the repository and offered to the cart, and the result becomes a panel, a notice, a
 * short flash and a cue callback. Compose state fields expose the busy flag, notice, panel, weight
 * text and flash flags to the UI. A camera scan that adds an item or asks for its weight locks
 * that code, so later frames showing the same code are ignored until the lock lapses or is
 * cleared. Weighted products go from WeightPrompt through confirmWeight to WeightEdit, and unit
 * products are adjusted with changeQuantity.
 */
package com.pos.shop.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.CartAddResult
import com.pos.shop.data.CartStore
import com.pos.shop.data.PosRepository
import com.pos.shop.data.formatGramsAsKg
import com.pos.shop.data.parseKgToGrams
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SaleScannerViewModel(
    private val repository: PosRepository,
    private val cart: CartStore,
) : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var panel by mutableStateOf<ScannerPanel?>(null)
        private set

    /** Kg field while confirming weight, or editing a weighted line. */
    var weightInput by mutableStateOf("")

    var flashSuccess by mutableStateOf(false)
    var flashError by mutableStateOf(false)

    /**
     * The locked code and the time it was last seen are atomics, so they can be read and set from
     * outside the view model's coroutines without extra locking.
     */
    private val lockedCode = AtomicReference<String?>(null)
    private val lastSeenLockedAt = AtomicLong(0L)

    fun lockedBarcode(): String? = lockedCode.get()

    fun noteLockedSeen() {
        lastSeenLockedAt.set(SystemClock.elapsedRealtime())
    }

    /**
     * Returns true only when it actually clears a lock. For example, if the code was last seen at
     * 10,000 ms, a call at 10,650 ms finds 650 ms idle and keeps the lock, while a call at 10,700
     * ms clears it.
     */
    fun clearLockIfExpired(): Boolean {
        if (lockedCode.get() == null) return false
        val idle = SystemClock.elapsedRealtime() - lastSeenLockedAt.get()
        if (idle >= 700L) {
            lockedCode.set(null)
            return true
        }
        return false
    }

    fun unlock() {
        lockedCode.set(null)
    }

    fun clearLockOnLeave() = unlock()

    /**
     * A camera frame repeating the locked code only refreshes its last-seen time, and no lookup is
     * made.
     */
    fun onCameraBarcode(code: String, onCue: (Boolean) -> Unit) {
        val scanned = code.trim()
        if (scanned.isEmpty()) return
        val locked = lockedCode.get()
        if (locked != null && locked == scanned) {
            noteLockedSeen()
            return
        }
        submit(code = scanned, fromCamera = true, onCue = onCue)
    }

    /**
     * Manual entry skips the lock check, so typing the barcode of the item just scanned adds it
     * again.
     */
    fun onManualBarcode(code: String, onCue: (Boolean) -> Unit) {
        submit(code = code.trim(), fromCamera = false, onCue = onCue)
    }

    private fun submit(code: String, fromCamera: Boolean, onCue: (Boolean) -> Unit) {
        // Blank codes are dropped, and so are scans that arrive while a lookup is still running.
        if (code.isEmpty() || busy) return
        if (fromCamera) {
            val locked = lockedCode.get()
            if (locked != null && locked == code) {
                noteLockedSeen()
                return
            }
        }
        viewModelScope.launch {
            busy = true
            notice = null
            when (val response = repository.productByBarcode(code)) {
                is ApiResult.Ok -> when (val result = cart.tryAdd(response.value)) {
                    is CartAddResult.Added -> {
                        // Only camera scans set the lock, so frames that keep showing the same
                        // barcode do not add the item again.
                        if (fromCamera) {
                            lockedCode.set(code)
                            noteLockedSeen()
                        }
                        panel = ScannerPanel.UnitQty(
                            result.barcode,
                            result.name,
                            result.quantity,
                            result.stock,
                        )
                        notice = null
                        pulse(success = true)
                        onCue(true)
                    }

                    is CartAddResult.NeedsWeight -> {
                        if (fromCamera) {
                            lockedCode.set(code)
                            noteLockedSeen()
                        }
                        panel = ScannerPanel.WeightPrompt(result.product)
                        weightInput = ""
                        notice = "Enter weight in kg"
                        pulse(success = true)
                        onCue(true)
                    }

                    is CartAddResult.Rejected -> {
                        // Clearing the lock after a failure lets the same code be retried from the
                        // camera at once.
                        if (fromCamera) unlock()
                        notice = result.message
                        pulse(success = false)
                        onCue(false)
                    }
                }

                is ApiResult.Err -> {
                    if (fromCamera) unlock()
                    // A 404 response gets a fixed message, and any other error shows the
                    // repository's own message.
                    notice = if (response.code == 404) "Product not found" else response.message
                    pulse(success = false)
                    onCue(false)
                }
            }
            busy = false
        }
    }

    fun confirmWeight(onCue: (Boolean) -> Unit) {
        // Does nothing unless the weight prompt panel is open.
        val prompt = panel as? ScannerPanel.WeightPrompt ?: return
        // Text that cannot be parsed as kilograms keeps the prompt open and shows a format hint.
        val grams = parseKgToGrams(weightInput) ?: run {
            notice = "Enter weight like 1.250"
            return
        }
        when (val result = cart.tryAddWeight(prompt.product, grams)) {
            is CartAddResult.Added -> {
                panel = ScannerPanel.WeightEdit(
                    result.barcode,
                    result.name,
                    result.weightGrams,
                    result.stock,
                )
                weightInput = formatGramsAsKg(result.weightGrams)
                notice = null
                pulse(success = true)
                onCue(true)
            }
            is CartAddResult.NeedsWeight -> Unit
            is CartAddResult.Rejected -> {
                notice = result.message
                pulse(success = false)
                onCue(false)
            }
        }
    }

    fun saveWeightEdit(onCue: (Boolean) -> Unit) {
        val edit = panel as? ScannerPanel.WeightEdit ?: return
        val grams = parseKgToGrams(weightInput) ?: run {
            notice = "Enter weight like 1.250"
            return
        }
        // Receives an error message, or null when the weight was stored.
        val error = cart.setWeightGrams(edit.barcode, grams)
        if (error != null) {
            notice = error
            onCue(false)
            return
        }
        // Rebuilds the panel from the cart's line so it shows the weight the cart actually holds.
        // If the line is missing, the panel is left as it was.
        cart.lineOf(edit.barcode)?.let { line ->
            panel = ScannerPanel.WeightEdit(
                line.barcode,
                line.name,
                line.weightGrams,
                line.stock,
            )
            weightInput = formatGramsAsKg(line.weightGrams)
        }
        notice = null
        onCue(true)
    }

    fun changeQuantity(delta: Int, onCue: (Boolean) -> Unit) {
        val unit = panel as? ScannerPanel.UnitQty ?: return
        // A quantity of 1 with a delta of -1 gives a target of 0, so the method returns and this
        // panel never drops a line below one unit.
        val target = unit.quantity + delta
        if (target < 1) return
        val error = cart.setQuantity(unit.barcode, target)
        val line = cart.lineOf(unit.barcode) ?: return
        // Even when setQuantity reports an error, the panel shows the quantity the cart holds. The
        // cue plays only for a successful increase.
        panel = ScannerPanel.UnitQty(line.barcode, line.name, line.quantity, line.stock)
        notice = error
        if (delta > 0 && error == null) onCue(true)
    }

    /**
     * Each flash runs in its own coroutine for 350 ms, so submit and confirmWeight continue
     * without waiting for it.
     */
    private fun pulse(success: Boolean) {
        viewModelScope.launch {
            if (success) {
                flashSuccess = true
                delay(350)
                flashSuccess = false
            } else {
                flashError = true
                delay(350)
                flashError = false
            }
        }
    }
}
