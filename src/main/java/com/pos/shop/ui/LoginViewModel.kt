/*
 * Keeps the login form's fields, busy flag and last error as Compose state. On submit it sends the
 * entered server URL, shop name and credentials to the repository, and on success reports the role
 * and password-change flag to the caller.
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

class LoginViewModel(
    private val repository: PosRepository,
    initialUrl: String,
    initialShopName: String,
) : ViewModel() {
    var baseUrl by mutableStateOf(initialUrl)
    var shopName by mutableStateOf(initialShopName)
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun submit(onSuccess: (role: String, mustChangePassword: Boolean) -> Unit) {
        viewModelScope.launch {
            loading = true
            // Clears any earlier message so a retry starts blank; a failed login sets it again
            // below.
            error = null
            when (val result = repository.login(baseUrl, shopName, username, password)) {
                is ApiResult.Ok -> {
                    // Settings are fetched, and awaited, only when no
                    // password change is pending.
                    if (!result.value.mustChangePassword) {
                        repository.refreshSettings()
                    }
                    onSuccess(result.value.role, result.value.mustChangePassword)
                }
                is ApiResult.Err -> error = result.message
            }
            // Reached after either branch, so the busy flag drops whether the login succeeded or
            // failed.
            loading = false
        }
    }
}
