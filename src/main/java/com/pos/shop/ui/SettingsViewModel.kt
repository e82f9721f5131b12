/*
 * Holds the shop settings form as Compose state and keeps it in step with the repository. Fields
 * start from the session snapshot, then the init block overwrites them with the server's settings.
 * save sends the trimmed fields and replaces the form with the server's reply, while uploadLogo
 * and clearLogo change only the logo. Each action clears message and error before its call, so an
 * earlier outcome does not linger.
 */
package com.pos.shop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.PosRepository
import com.pos.shop.data.SessionStore
import com.pos.shop.data.ShopUpdateBody
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: PosRepository,
    session: SessionStore,
) : ViewModel() {
    /**
     * Read from the session once at construction, so later session changes do not reach these
     * fields.
     */
    var displayName by mutableStateOf(session.state.value.shopDisplayName)
    /**
     * phone, email and logoUrl start empty and are filled only by the refresh or a save, with null
     * from the server stored as an empty string.
     */
    var phone by mutableStateOf("")
    var email by mutableStateOf("")
    var logoUrl by mutableStateOf("")
    /**
     * Holds the picked image while its upload runs and is reset to null on both outcomes.
     */
    var localPreview by mutableStateOf<Uri?>(null)
    var currency by mutableStateOf(session.state.value.currency)
    var timezone by mutableStateOf(session.state.value.timezone)
    var shopName by mutableStateOf(session.state.value.shopName)
    var saving by mutableStateOf(false)
    var uploadingLogo by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            // On success currency and timezone always update, but the shop fields change only when
            // the response includes a shop. On failure the session values stay and error is set.
            when (val result = repository.refreshSettings()) {
                is ApiResult.Ok -> {
                    currency = result.value.currencyLabel
                    timezone = result.value.timezone
                    result.value.shop?.let {
                        shopName = it.shopName
                        displayName = it.displayName
                        phone = it.phone.orEmpty()
                        email = it.email.orEmpty()
                        logoUrl = it.logoUrl.orEmpty()
                    }
                }
                is ApiResult.Err -> error = result.message
            }
        }
    }

    fun uploadLogo(context: Context, uri: Uri) {
        viewModelScope.launch {
            uploadingLogo = true
            error = null
            message = null
            localPreview = uri
            // A successful upload that returns no URL leaves logoUrl empty.
            when (val result = repository.uploadLogo(context, uri)) {
                is ApiResult.Ok -> {
                    logoUrl = result.value.logoUrl ?: ""
                    localPreview = null
                    message = "Logo updated"
                }
                is ApiResult.Err -> {
                    localPreview = null
                    error = result.message
                }
            }
            uploadingLogo = false
        }
    }

    fun clearLogo() {
        viewModelScope.launch {
            uploadingLogo = true
            error = null
            message = null
            // Deleting reuses uploadingLogo as its busy flag.
            when (val result = repository.deleteLogo()) {
                is ApiResult.Ok -> {
                    logoUrl = ""
                    localPreview = null
                    message = "Logo removed"
                }
                is ApiResult.Err -> error = result.message
            }
            uploadingLogo = false
        }
    }

    fun save() {
        viewModelScope.launch {
            saving = true
            error = null
            message = null
            // Blank optional fields are sent as null, so a phone of three spaces trims to empty
            // and becomes null. Display name, currency and timezone are sent trimmed even when
            // empty.
            when (
                val result = repository.updateShop(
                    ShopUpdateBody(
                        displayName = displayName.trim(),
                        phone = phone.trim().ifBlank { null },
                        email = email.trim().ifBlank { null },
                        logoUrl = logoUrl.trim().ifBlank { null },
                        currencyLabel = currency.trim(),
                        timezone = timezone.trim(),
                    ),
                )
            ) {
                is ApiResult.Ok -> {
                    // The reply overwrites every field, so any change the server makes to a value
                    // shows in the form.
                    shopName = result.value.shopName
                    displayName = result.value.displayName
                    phone = result.value.phone.orEmpty()
                    email = result.value.email.orEmpty()
                    logoUrl = result.value.logoUrl.orEmpty()
                    currency = result.value.currencyLabel
                    timezone = result.value.timezone
                    message = "Saved"
                }
                is ApiResult.Err -> error = result.message
            }
            saving = false
        }
    }
}
