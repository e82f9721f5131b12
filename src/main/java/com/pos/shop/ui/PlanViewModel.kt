/*
 * Holds Compose state for a plan screen. Construction starts one coroutine that refreshes the shop
 * and then fetches the plan list, while select sends a plan change and reports the outcome. Both
 * paths wrap the repository call in a busy flag and put Ok data or the Err message into observable
 * fields.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.PlanDto
import com.pos.shop.data.PosRepository
import com.pos.shop.data.SessionStore
import kotlinx.coroutines.launch

/**
 * Loads the available plans and switches the shop's plan. Paid plans are activated
 * without a payment step.
 */
class PlanViewModel(
    private val repository: PosRepository,
    session: SessionStore
) : ViewModel() {
    var plans by mutableStateOf<List<PlanDto>>(emptyList())
    /**
     * Read once from the session snapshot at construction; after that, only a successful select
     * changes it.
     */
    var currentPlanName by mutableStateOf(session.state.value.planName)
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            loading = true
            // Runs before the plan fetch, and its return value is ignored.
            repository.refreshShop()
            when (val result = repository.plans()) {
                is ApiResult.Ok -> plans = result.value
                is ApiResult.Err -> error = result.message
            }
            loading = false
        }
    }

    fun select(code: String) {
        viewModelScope.launch {
            saving = true
            // Cleared first so text from an earlier selection never stays beside the new result.
            error = null
            message = null
            when (val result = repository.selectPlan(code)) {
                is ApiResult.Ok -> {
                    // Falls back to the requested code when the response carries no plan, so a
                    // null plan with code "PRO" shows PRO.
                    currentPlanName = result.value.plan?.name ?: code
                    message = if (code == "FREE") "Switched to Free" else
                        "Plan activated for 30 days (payment placeholder). Wire Play Billing before production."
                }
                is ApiResult.Err -> error = result.message
            }
            saving = false
        }
    }
}
