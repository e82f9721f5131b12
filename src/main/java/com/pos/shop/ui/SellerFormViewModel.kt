/*
 * Holds Compose state for a seller form and submits it as one create-or-update call. Fields start
 * from the given Seller, or from empty strings, role SELLER and active true when there is none.
 * save() sends a SellerBody with sellerId, which is null in create mode, to saveSeller, and the UI
 * watches saving, error and saved.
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
import com.pos.shop.data.SellerBody
import kotlinx.coroutines.launch

/** Create (existing == null) or edit (existing != null). */
class SellerFormViewModel(
    private val repository: PosRepository,
    existing: Seller?,
) : ViewModel() {

    val sellerId: Long? = existing?.id

    // Pre-filled in edit mode.
    var displayName by mutableStateOf(existing?.displayName ?: "")
    var username by mutableStateOf(existing?.username ?: "")
    var password by mutableStateOf("") // blank is sent as null
    var role by mutableStateOf(existing?.role ?: "SELLER")
    var active by mutableStateOf(existing?.active ?: true)

    /** Original active state. */
    val wasActive: Boolean = existing?.active ?: true

    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var saved by mutableStateOf(false)

    fun save() {
        viewModelScope.launch {
            saving = true
            error = null
            // Names are trimmed before sending, so " ann " goes as "ann", and a password made only
            // of spaces counts as blank.
            val body = SellerBody(
                displayName = displayName.trim(),
                username = username.trim(),
                password = password.takeIf { it.isNotBlank() },
                role = role,
                active = active,
            )
            // Only Ok sets saved; on Err, error shows the message until the next save() clears it.
            when (val result = repository.saveSeller(sellerId, body)) {
                is ApiResult.Ok -> saved = true
                is ApiResult.Err -> error = result.message
            }
            saving = false
        }
    }
}
