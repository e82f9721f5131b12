/*
 * Holds Compose-observable state for a product list screen: the search query, the loaded products,
 * two progress flags and an error message. refresh loads products for the current query through
 * the repository, and the three change hooks simply rerun it. lookup resolves a scanned barcode
 * and passes a barcode string to the caller's onOpen callback.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.PosRepository
import com.pos.shop.data.Product
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProductListViewModel(private val repository: PosRepository) : ViewModel() {
    var query by mutableStateOf("")
    var products by mutableStateOf<List<Product>>(emptyList())
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    private var refreshJob: Job? = null

    fun refresh() {
        // A newer refresh cancels the one still in flight, so an older answer never replaces the
        // current query's products.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // An empty list shows the full loading state, while a list already on screen stays
            // visible behind the lighter refreshing flag.
            if (products.isEmpty()) loading = true else refreshing = true
            // On an error the earlier products stay in place and only the message is set.
            when (val result = repository.products(query)) {
                is ApiResult.Ok -> { products = result.value; error = null }
                is ApiResult.Err -> error = result.message
            }
            // Both flags are cleared because the job cannot tell which one it set.
            loading = false; refreshing = false
        }
    }
    /** Each of these reloads the list with the current query. */
    fun onCatalogChanged() = refresh()
    fun onSessionChanged() = refresh()
    fun onRemoteApplied() = refresh()

    fun lookup(barcode: String, onOpen: (String) -> Unit) {
        viewModelScope.launch {
            // The old error is cleared before the lookup, so a failed lookup shows only its own
            // message.
            loading = true; error = null
            when (val result = repository.productByBarcode(barcode)) {
                is ApiResult.Ok -> onOpen(result.value.barcode)
                // A 404 still opens the scanned barcode
                is ApiResult.Err -> if (result.code == 404) onOpen(barcode) else error = result.message
            }
            loading = false
        }
    }
}
