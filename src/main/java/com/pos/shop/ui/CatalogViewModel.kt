/*
 * Holds Compose-observable catalog state and runs each repository call in the view model's scope.
 * Every add or delete sets busy, clears the error, then either calls refresh on success or stores
 * the error and clears busy on failure. Refresh reloads both lists.
 */
package com.pos.shop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pos.shop.data.ApiResult
import com.pos.shop.data.CatalogItem
import com.pos.shop.data.PosRepository
import kotlinx.coroutines.launch

class CatalogViewModel(private val repository: PosRepository) : ViewModel() {
    var categories by mutableStateOf(emptyList<CatalogItem>())
    var brands by mutableStateOf(emptyList<CatalogItem>())
    var newCategory by mutableStateOf("")
    var newBrand by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    /**
     * Loads categories, then brands, one after another in one coroutine. A list whose call fails
     * keeps its previous contents.
     */
    fun refresh() { viewModelScope.launch {
        busy = true; error = null
        when (val r = repository.categories()) { is ApiResult.Ok -> categories = r.value; is ApiResult.Err -> error = r.message }
        // a category error takes precedence over a brand error
        when (val r = repository.brands()) { is ApiResult.Ok -> brands = r.value; is ApiResult.Err -> error = error ?: r.message }
        busy = false
    } }

    fun addCategory() {
        // Input is trimmed, so whitespace-only text returns before any repository call, and " Tea
        // " is sent as "Tea".
        val name = newCategory.trim(); if (name.isBlank()) return
        viewModelScope.launch { busy = true; error = null
            // On success busy is left true on purpose: the coroutine started by refresh clears it
            // once both lists have reloaded.
            when (val r = repository.createCategory(name)) { is ApiResult.Ok -> { newCategory = ""; message = "Category added"; refresh() }; is ApiResult.Err -> { error = r.message; busy = false } }
        }
    }

    fun addBrand() {
        val name = newBrand.trim(); if (name.isBlank()) return
        viewModelScope.launch { busy = true; error = null
            when (val r = repository.createBrand(name)) { is ApiResult.Ok -> { newBrand = ""; message = "Brand added"; refresh() }; is ApiResult.Err -> { error = r.message; busy = false } }
        }
    }

    fun deleteCategory(item: CatalogItem) {
        viewModelScope.launch { busy = true; error = null
            // Deletion goes by item.id alone. Success shows no message, only the reloaded lists.
            when (val r = repository.deleteCategory(item.id)) { is ApiResult.Ok -> refresh(); is ApiResult.Err -> { error = r.message; busy = false } }
        }
    }

    fun deleteBrand(item: CatalogItem) {
        viewModelScope.launch { busy = true; error = null
            when (val r = repository.deleteBrand(item.id)) { is ApiResult.Ok -> refresh(); is ApiResult.Err -> { error = r.message; busy = false } }
        }
    }
}
