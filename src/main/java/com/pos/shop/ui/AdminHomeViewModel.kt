/*
 * Holds the admin home screen's state as Compose state. Creating it refreshes settings and then
 * shop data in one coroutine, so the shop refresh starts only after the settings refresh returns.
 * lookup resolves a barcode through the repository, showing progress in loading and failures in
 * error.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.PosRepository
import kotlinx.coroutines.launch

class AdminHomeViewModel(private val repository: PosRepository) : ViewModel() {
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            repository.refreshSettings()
            repository.refreshShop()
        }
    }

    fun lookup(barcode: String, onOpen: (String) -> Unit) {
        viewModelScope.launch {
            loading = true
            error = null
            when (val result = repository.productByBarcode(barcode)) {
                is ApiResult.Ok -> onOpen(result.value.barcode)
                is ApiResult.Err -> {
                    // A 404 still calls onOpen, but with the scanned code instead of a product's
                    // barcode. Any other error is shown in error and onOpen is not called.
                    if (result.code == 404) {
                        onOpen(barcode)
                    } else {
                        error = result.message
                    }
                }
            }
            loading = false
        }
    }
}
