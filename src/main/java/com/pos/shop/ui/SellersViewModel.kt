/*
 * Loads the seller list from the repository into Compose state for a list screen; sellers stays
 * empty until refresh() is first called.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.PosRepository
import com.pos.shop.data.Seller
import kotlinx.coroutines.launch

class SellersViewModel(private val repository: PosRepository) : ViewModel() {

    var sellers by mutableStateOf<List<Seller>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun refresh() {
        viewModelScope.launch {
            loading = true
            when (val result = repository.sellers()) {
                is ApiResult.Ok -> {
                    // On success the list is replaced and any earlier error is cleared; on Err the
                    // previous list stays shown alongside the message.
                    sellers = result.value
                    error = null
                }
                is ApiResult.Err -> error = result.message
            }
            loading = false
        }
    }
}
