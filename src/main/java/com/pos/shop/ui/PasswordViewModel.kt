/*
 * Keeps a password-change form's fields as Compose state and submits them through the repository.
 * submit rejects a mismatched confirmation locally; otherwise it runs the change in
 * viewModelScope, setting loading and clearing error. On success, settings are refreshed before
 * onSuccess runs; on failure, the result message becomes the error.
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

class PasswordViewModel(private val repository: PosRepository) : ViewModel() {
    var current by mutableStateOf("")
    var next by mutableStateOf("")
    var confirm by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun submit(onSuccess: () -> Unit) {
        if (next != confirm) {
            error = "New password and confirmation do not match"
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            when (val result = repository.changePassword(current, next)) {
                is ApiResult.Ok -> {
                    repository.refreshSettings()
                    onSuccess()
                }
                is ApiResult.Err -> error = result.message
            }
            // Reached after either branch, so loading resets on success and failure alike.
            loading = false
        }
    }
}
