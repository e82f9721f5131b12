/*
 * Keeps a product form's fields as Compose state and moves them between the form and
 * PosRepository. On creation it fetches category and brand names for the pickers and, if a barcode
 * was given, looks up that product and fills the fields. save checks and converts the text fields,
 * then calls saveProduct with productId, which is null unless a lookup found a product. delete
 * removes the loaded product. Both set done only after the repository call succeeds and
 * refreshShop has run.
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
import com.pos.shop.data.Product
import com.pos.shop.data.ProductBody
import com.pos.shop.data.formatGramsAsKg
import com.pos.shop.data.isWeightSale
import com.pos.shop.data.normalizeMoney
import com.pos.shop.data.parseKgToGrams
import com.pos.shop.data.resolvedSaleType
import kotlinx.coroutines.launch

class ProductFormViewModel(
    private val repository: PosRepository,
    initialBarcode: String?,
) : ViewModel() {
    /**
     * Set only by fill and cleared on a failed lookup. delete does nothing while it is null.
     */
    var productId: Long? by mutableStateOf(null)
    var barcode by mutableStateOf(initialBarcode.orEmpty())
    var name by mutableStateOf("")
    var costPrice by mutableStateOf("")
    var sellingPrice by mutableStateOf("")
    var stock by mutableStateOf("")
    /**
     * Whether isWeightSale holds for this value decides how stock is read. It is kilograms text
     * converted to grams, or a whole count.
     */
    var saleType by mutableStateOf("UNIT")
    var category by mutableStateOf("")
    var brand by mutableStateOf("")
    var categories by mutableStateOf<List<String>>(emptyList())
    var brands by mutableStateOf<List<String>>(emptyList())
    var notes by mutableStateOf("")
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var done by mutableStateOf(false)

    init {
        viewModelScope.launch {
            // A failed fetch is ignored and leaves that list empty. Brands are fetched only after
            // the categories call returns.
            when (val result = repository.categories()) {
                is ApiResult.Ok -> categories = result.value.map(CatalogItem::name)
                is ApiResult.Err -> Unit
            }
            when (val result = repository.brands()) {
                is ApiResult.Ok -> brands = result.value.map(CatalogItem::name)
                is ApiResult.Err -> Unit
            }
        }
    }

    /**
     * The lookup runs in its own coroutine, so it can finish before or after the list fetches.
     */
    init {
        if (!initialBarcode.isNullOrBlank()) load(initialBarcode)
    }

    fun load(code: String) {
        viewModelScope.launch {
            loading = true
            error = null
            barcode = code
            when (val result = repository.productByBarcode(code)) {
                is ApiResult.Ok -> fill(result.value)
                is ApiResult.Err -> {
                    productId = null
                    // A 404 means no product has this barcode. The form stays as a new entry with
                    // no error shown, though fields from an earlier fill are not cleared.
                    if (result.code != 404) error = result.message
                }
            }
            loading = false
        }
    }

    private fun fill(product: Product) {
        productId = product.id
        barcode = product.barcode
        name = product.name
        costPrice = product.costPrice.orEmpty()
        sellingPrice = product.sellingPrice
        saleType = product.resolvedSaleType()
        // Stock for weight-sale products is held in grams, the same unit save produces through
        // parseKgToGrams.
        stock = if (isWeightSale(saleType)) {
            formatGramsAsKg(product.stockQuantity)
        } else {
            product.stockQuantity.toString()
        }
        category = product.category.orEmpty()
        brand = product.brand.orEmpty()
        notes = product.notes.orEmpty()
    }

    fun save() {
        // A null from either conversion marks an invalid price and fails the check below.
        val cost = normalizeMoney(costPrice)
        val price = normalizeMoney(sellingPrice)
        val qty = if (isWeightSale(saleType)) {
            parseKgToGrams(stock, true)
        } else {
            stock.trim().toIntOrNull()
        }
        // Validation runs before any coroutine starts, so bad input never reaches the repository.
        // For example, "-1" or "abc" as unit stock fails here.
        if (barcode.isBlank() || name.isBlank() || cost == null || price == null || qty == null || qty < 0) {
            error = if (isWeightSale(saleType)) {
                "Barcode, name, prices, and stock (kg) are required. Stock uses up to 3 decimal places."
            } else {
                "Barcode, name, prices, and stock are required. Prices use up to 2 decimal places."
            }
            return
        }
        viewModelScope.launch {
            saving = true
            error = null
            // Blank optional fields are sent as null, not as empty strings.
            val body = ProductBody(
                barcode = barcode.trim(),
                name = name.trim(),
                costPrice = cost,
                sellingPrice = price,
                stockQuantity = qty,
                saleType = saleType,
                category = category.trim().ifBlank { null },
                brand = brand.trim().ifBlank { null },
                notes = notes.trim().ifBlank { null },
            )
            val result = repository.saveProduct(productId, body)
            // On failure done stays false, so the form stays open with the message shown.
            if (result is ApiResult.Err) {
                error = result.message
                saving = false
                return@launch
            }
            // The shop is refreshed before done is set, so whatever reacts to done sees updated
            // data.
            repository.refreshShop()
            done = true
            saving = false
        }
    }

    fun delete() {
        val id = productId ?: return
        viewModelScope.launch {
            saving = true
            error = null
            val result = repository.deleteProduct(id)
            if (result is ApiResult.Err) {
                error = result.message
                saving = false
                return@launch
            }
            repository.refreshShop()
            done = true
            saving = false
        }
    }
}
