/*
 * Holds Compose-observable state for a reports screen: a date preset with optional custom dates, a
 * seller filter, the loaded report, low-stock results and an editable threshold. refreshReport
 * turns the selection into a date range with rangeFor and the session timezone, then asks the
 * repository for the report. refreshLowStock checks the threshold text before it calls the
 * repository. selectPreset reloads the report at once for every preset except Custom. With Custom,
 * the caller sets customFrom and customTo and then calls refreshReport.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.DatePreset
import com.pos.shop.data.LowStockDto
import com.pos.shop.data.PosRepository
import com.pos.shop.data.ReportDto
import com.pos.shop.data.Seller
import com.pos.shop.data.SessionStore
import com.pos.shop.data.rangeFor
import com.pos.shop.data.shopToday
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReportsViewModel(private val repository: PosRepository, private val session: SessionStore) : ViewModel() {
    var preset by mutableStateOf(DatePreset.Today)
    /**
     * Both custom dates start at today in the shop timezone, read once when the view model is
     * built.
     */
    var customFrom by mutableStateOf(shopToday(session.state.value.timezone))
    var customTo by mutableStateOf(shopToday(session.state.value.timezone))
    var sellerId by mutableStateOf<Long?>(null)
    var sellers by mutableStateOf<List<Seller>>(emptyList())
    var report by mutableStateOf<ReportDto?>(null)
    var lowStock by mutableStateOf<LowStockDto?>(null)
    var thresholdText by mutableStateOf("5")
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * The timezone is read on every call, so a session change applies to the next report.
     */
    private fun bounds(): Pair<LocalDate, LocalDate> = rangeFor(
        preset,
        session.state.value.timezone,
        customFrom,
        customTo,
    )

    fun loadSellers() {
        viewModelScope.launch {
            // On failure the seller list keeps its earlier value and only error is set.
            when (val result = repository.sellers()) {
                is ApiResult.Ok -> sellers = result.value
                is ApiResult.Err -> error = result.message
            }
        }
    }

    private var reportJob: Job? = null

    fun refreshReport() {
        // A newer request cancels the one still in flight, so an older answer never replaces the
        // current selection's report and only the latest request clears the refreshing flag.
        reportJob?.cancel()
        reportJob = viewModelScope.launch {
            refreshing = true
            val (from, to) = bounds()
            // LocalDate.toString gives ISO yyyy-MM-dd text, for example 2-digit month and day.
            when (val result = repository.report(from.toString(), to.toString(), sellerId)) {
                is ApiResult.Ok -> { report = result.value; error = null }
                is ApiResult.Err -> error = result.message
            }
            refreshing = false
        }
    }

    fun refreshLowStock() {
        // For example, "abc" gives null and "-1" gives -1, and both are rejected, while "0" is
        // accepted.
        val threshold = thresholdText.toIntOrNull()
        if (threshold == null || threshold < 0) {
            error = "Low-stock threshold must be a whole number, zero or greater"
            return
        }
        viewModelScope.launch {
            when (val result = repository.lowStock(threshold)) {
                is ApiResult.Ok -> lowStock = result.value
                is ApiResult.Err -> error = result.message
            }
        }
    }

    /**
     * The report and the low-stock list load in two separate coroutines, so either one may finish
     * first.
     */
    fun refreshAll() { refreshReport(); refreshLowStock() }
    fun selectPreset(next: DatePreset) {
        preset = next
        // Custom does not load here, so the user can set both dates before the report is fetched.
        if (next != DatePreset.Custom) refreshReport()
    }
}
