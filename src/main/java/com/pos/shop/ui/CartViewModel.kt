/*
 * Drives the cart screen over a CartStore and the repository. Scanned barcodes are fetched and
 * offered to the cart, and a product that needs a weight waits in weightPrompt until a kg value is
 * confirmed. Quantity and weight edits go straight to the cart. Progress, messages and the
 * finished order are exposed as Compose state, and the UI takes the order once through
 * consumeCompletedOrder.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.CartAddResult
import com.pos.shop.data.CartStore
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.PosRepository
import com.pos.shop.data.Product
import com.pos.shop.data.parseKgToGrams
import kotlinx.coroutines.launch

class CartViewModel(
    private val repository: PosRepository,
    private val cart: CartStore,
) : ViewModel() {
    var busy by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    var completedOrder by mutableStateOf<OrderDetail?>(null)
    /**
     * Non-null while a product waits for a weight. It is set by addBarcode and cleared by a
     * successful confirmWeight or by dismissWeight.
     */
    var weightPrompt by mutableStateOf<Product?>(null)
    var weightInput by mutableStateOf("")

    init {
        viewModelScope.launch { repository.refreshSettings() }
    }

    fun addBarcode(code: String) {
        viewModelScope.launch {
            busy = true
            notice = null
            when (val result = repository.productByBarcode(code)) {
                is ApiResult.Ok -> when (val added = cart.tryAdd(result.value)) {
                    is CartAddResult.Added -> notice = null
                    is CartAddResult.NeedsWeight -> {
                        weightPrompt = added.product
                        weightInput = ""
                        // The cart would not add this product without a weight, so it stays parked
                        // until confirmWeight supplies grams.
                        notice = "Enter weight in kg"
                    }
                    is CartAddResult.Rejected -> notice = added.message
                }
                is ApiResult.Err -> notice = if (result.code == 404) {
                    "Product not found"
                } else {
                    result.message
                }
            }
            busy = false
        }
    }

    fun confirmWeight() {
        // Does nothing when no weight prompt is open.
        val product = weightPrompt ?: return
        val grams = parseKgToGrams(weightInput)
        // Unreadable kg text leaves the prompt open so the user can try again.
        if (grams == null) {
            notice = "Enter weight like 1.250"
            return
        }
        when (val result = cart.tryAddWeight(product, grams)) {
            is CartAddResult.Added -> {
                weightPrompt = null
                weightInput = ""
                notice = null
            }
            is CartAddResult.NeedsWeight -> Unit
            is CartAddResult.Rejected -> notice = result.message
        }
    }

    fun dismissWeight() {
        weightPrompt = null
        weightInput = ""
    }

    fun setQuantity(barcode: String, quantity: Int) {
        // The cart's returned message replaces notice, so a null result clears any earlier
        // message.
        notice = cart.setQuantity(barcode, quantity)
    }

    fun setWeight(barcode: String, kgText: String) {
        val grams = parseKgToGrams(kgText)
        if (grams == null) {
            notice = "Enter weight like 1.250"
            return
        }
        notice = cart.setWeightGrams(barcode, grams)
    }

    fun remove(barcode: String) {
        cart.remove(barcode)
    }

    fun discard() {
        cart.clear()
        notice = null
        completedOrder = null
    }

    fun complete() {
        viewModelScope.launch {
            busy = true
            notice = null
            completedOrder = null
            when (val result = repository.checkout()) {
                is ApiResult.Ok -> completedOrder = result.value
                is ApiResult.Err -> notice = if (result.conflicts.isEmpty()) {
                    result.message
                } else {
                    result.conflicts.joinToString("\n") {
                        "${it.barcode}: ${it.stock} left, asked for ${it.requested}"
                    }
                }
            }
            busy = false
        }
    }

    /**
     * Returns the finished order and clears it, so a second call returns null.
     */
    fun consumeCompletedOrder(): OrderDetail? =
        completedOrder.also { completedOrder = null }
}
