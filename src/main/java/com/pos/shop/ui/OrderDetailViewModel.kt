/*
 * Loads one order by its id as soon as the view model is created and exposes either the order or
 * the error message as Compose state; nothing here reloads it later.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.PosRepository
import kotlinx.coroutines.launch

class OrderDetailViewModel(
    private val repository: PosRepository,
    private val orderId: Long,
) : ViewModel() {
    var order by mutableStateOf<OrderDetail?>(null)
    var error by mutableStateOf<String?>(null)

    /**
     * Both fields stay null until the call returns.
     */
    init {
        viewModelScope.launch {
            when (val result = repository.order(orderId)) {
                is ApiResult.Ok -> order = result.value
                is ApiResult.Err -> error = result.message
            }
        }
    }
}
