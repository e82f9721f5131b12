/*
 * Holds the order list screen's filters (date preset, custom range and seller) and loads sellers
 * and orders from the repository into Compose state. Each refresh turns the current preset into
 * start and end dates using the session's time zone and asks for orders in that range, optionally
 * for one seller. Choosing a preset refreshes unless it is custom.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.DatePreset
import com.pos.shop.data.OrderSummary
import com.pos.shop.data.PosRepository
import com.pos.shop.data.Seller
import com.pos.shop.data.SessionStore
import com.pos.shop.data.rangeFor
import com.pos.shop.data.shopToday
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.LocalDate

class OrdersViewModel(
    private val repository: PosRepository,
    private val session: SessionStore,
) : ViewModel() {
    var preset by mutableStateOf(DatePreset.Today)
    /**
     * Both custom dates start at today's date in the session's time zone, read once when the view
     * model is built.
     */
    var customFrom by mutableStateOf(shopToday(session.state.value.timezone))
    var customTo by mutableStateOf(shopToday(session.state.value.timezone))
    /**
     * Null passes no seller filter to the orders call.
     */
    var sellerId by mutableStateOf<Long?>(null)
    var sellers by mutableStateOf<List<Seller>>(emptyList())
    var orders by mutableStateOf<List<OrderSummary>>(emptyList())
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Evaluated at each refresh, so the preset, custom dates and time zone current at that moment
     * decide the range.
     */
    private fun bounds(): Pair<LocalDate, LocalDate> {
        return rangeFor(preset, session.state.value.timezone, customFrom, customTo)
    }

    fun loadSellers() {
        viewModelScope.launch {
            when (val result = repository.sellers()) {
                is ApiResult.Ok -> sellers = result.value
                is ApiResult.Err -> error = result.message
            }
        }
    }

    private var refreshJob: Job? = null

    fun refresh() {
        // A newer refresh cancels the one still in flight, so an older answer never replaces the
        // current selection's orders and only the latest request turns the spinner off.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            refreshing = true
            val (from, to) = bounds()
            when (val result = repository.orders(from.toString(), to.toString(), sellerId)) {
                is ApiResult.Ok -> {
                    orders = result.value
                    // A success clears an earlier error, while a failure leaves the previous
                    // orders on screen.
                    error = null
                }
                is ApiResult.Err -> error = result.message
            }
            refreshing = false
        }
    }

    /// Switching to a non-custom preset refreshes immediately; custom does
    /// not refresh here.
    fun selectPreset(next: DatePreset) {
        preset = next
        if (next != DatePreset.Custom) refresh()
    }
}
