/*
 * Keeps the cart as an immutable list inside a MutableStateFlow and changes it only by swapping in
 * a new list, so collectors of lines always see a whole list. Unit products enter through tryAdd
 * or upsert and are edited with setQuantity. Weight products go through tryAddWeight and
 * setWeightGrams, with grams measured against the same stock field. Every edit finds its line by
 * barcode and reports its outcome through a value captured inside the update lambda. applyStock
 * clamps lines to the stock values in StockConflict entries, and total sums the line totals.
 */
package com.pos.shop.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the current cart lines and applies stock-checked edits atomically. */
class CartStore {
    /**
     * Lines are unique by barcode: each add path looks up an existing line first and edits it,
     * appending only when none matches.
     */
    private val _lines = MutableStateFlow<List<CartLine>>(emptyList())
    val lines: StateFlow<List<CartLine>> = _lines.asStateFlow()

    /**
     * Adds one unit of [product], checked against its recorded stock.
     * A line already at stock rejects further units but still refreshes its
     * name, price and stock.
     */
    fun tryAdd(product: Product): CartAddResult {
        val st = product.resolvedSaleType()
        // Stock is checked before sale type, so an out-of-stock weight product returns Rejected
        // rather than NeedsWeight.
        if (product.stockQuantity < 1) return CartAddResult.Rejected("Out of stock")
        if (isWeightSale(st)) return CartAddResult.NeedsWeight(product)

        // update may run its lambda more than once under contention, so result is reassigned on
        // every attempt and ends up holding the outcome of the list that was actually stored.
        var result: CartAddResult = CartAddResult.Rejected("Could not add")
        _lines.update { list ->
            val existing = list.firstOrNull { it.barcode == product.barcode }
            when {
                existing == null -> {
                    result = CartAddResult.Added(product.barcode, product.name, "UNIT", 1, 0, product.stockQuantity)
                    list + CartLine(product.barcode, product.name, product.sellingPrice, "UNIT", 1, 0, product.stockQuantity)
                }
                // The comparison uses the fresh product stock, not the line's stored stock; for
                // example, quantity 3 with stockQuantity 3 is rejected with "Only 3 in stock", yet
                // the line still takes the new name, price and stock.
                existing.quantity >= product.stockQuantity -> {
                    result = CartAddResult.Rejected("Only ${product.stockQuantity} in stock")
                    list.map {
                        if (it.barcode == product.barcode) {
                            it.copy(
                                name = product.name,
                                sellingPrice = product.sellingPrice,
                                saleType = "UNIT",
                                stock = product.stockQuantity,
                            )
                        } else {
                            it
                        }
                    }
                }
                else -> {
                    // Example: quantity 2 with stock 5 gives q = 3, which Added reports with zero
                    // grams.
                    val q = existing.quantity + 1
                    result = CartAddResult.Added(product.barcode, product.name, "UNIT", q, 0, product.stockQuantity)
                    list.map {
                        if (it.barcode == product.barcode) {
                            it.copy(
                                name = product.name,
                                sellingPrice = product.sellingPrice,
                                saleType = "UNIT",
                                quantity = q,
                                stock = product.stockQuantity,
                            )
                        } else {
                            it
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Adds WEIGHT grams in one shot (whole measured amount), or increases the line's grams.
     */
    fun tryAddWeight(product: Product, weightGrams: Int): CartAddResult {
        if (!isWeightSale(product.resolvedSaleType())) {
            return CartAddResult.Rejected("This product is not sold by weight")
        }
        if (product.stockQuantity < 1) return CartAddResult.Rejected("Out of stock")
        if (weightGrams <= 0) return CartAddResult.Rejected("Enter a weight greater than zero")

        var result: CartAddResult = CartAddResult.Rejected("Could not add")
        _lines.update { list ->
            val existing = list.firstOrNull { it.barcode == product.barcode }
            val g0 = existing?.weightGrams ?: 0
            // Grams are compared directly to stockQuantity, so stock for weight products is
            // counted in grams. Example: 700 g in the cart, 400 g added and stock 1000 give g =
            // 1100, which exceeds stock, so remaining is 300 and the message shows that amount
            // through formatGramsAsKg.
            val g = g0 + weightGrams
            if (g > product.stockQuantity) {
                val remaining = product.stockQuantity - g0
                result = when {
                    // remaining is zero or less when the cart already holds all the stock, for
                    // example 1000 g held with stock 1000.
                    remaining <= 0 -> CartAddResult.Rejected("Not enough stock")
                    else -> CartAddResult.Rejected("Only ${formatGramsAsKg(remaining)} kg left in stock")
                }
                // Returns the list unchanged, so a rejected weight leaves the cart as it was.
                return@update list
            }
            // Added carries the new total grams for the line, not just the amount added in this
            // call.
            result = CartAddResult.Added(product.barcode, product.name, "WEIGHT", 1, g, product.stockQuantity)
            if (existing == null) {
                val line = CartLine(
                    barcode = product.barcode,
                    name = product.name,
                    sellingPrice = product.sellingPrice,
                    saleType = "WEIGHT",
                    quantity = 1,
                    weightGrams = g,
                    stock = product.stockQuantity,
                )
                list + line
            } else {
                list.map {
                    if (it.barcode == product.barcode) {
                        // Weight lines always keep quantity 1.
                        it.copy(
                            name = product.name,
                            sellingPrice = product.sellingPrice,
                            saleType = "WEIGHT",
                            quantity = 1,
                            weightGrams = g,
                            stock = product.stockQuantity,
                        )
                    } else {
                        it
                    }
                }
            }
        }
        return result
    }

    /**
     * Adds one unit; returns an error message, or null on success.
     *
     * WEIGHT products are not added here and return a prompt to enter the weight.
     */
    fun upsert(product: Product): String? {
        // Delegates to tryAdd, so the same stock checks and line refresh apply; only the result is
        // flattened to a message.
        return when (val result = tryAdd(product)) {
            is CartAddResult.Added -> null
            is CartAddResult.NeedsWeight -> "Enter weight for this product"
            is CartAddResult.Rejected -> result.message
        }
    }

    /** Returns a human reason when the quantity could not be applied; null on success. */
    fun setQuantity(barcode: String, quantity: Int): String? {
        // An unknown barcode leaves every line as it is and returns null.
        var reason: String? = null
        _lines.update { list ->
            list.map { line ->
                if (line.barcode != barcode) return@map line
                // Quantities below 1 are not rejected: coerceIn lifts them to 1 and reason stays
                // null.
                when {
                    line.isWeight -> {
                        reason = "Use weight for this product"
                        line
                    }
                    // This check must come before the clamps below, because coerceIn(1, stock)
                    // throws when stock is below 1.
                    line.stock < 1 -> {
                        reason = "Out of stock"
                        line
                    }
                    // An over-stock request is still applied, clamped to stock, while a reason is
                    // returned; for example, stock 5 and quantity 8 set the line to 5 with "Only 5
                    // in stock".
                    quantity > line.stock -> {
                        reason = "Only ${line.stock} in stock"
                        line.copy(quantity = quantity.coerceIn(1, line.stock))
                    }
                    else -> line.copy(quantity = quantity.coerceIn(1, line.stock))
                }
            }
        }
        return reason
    }

    /** Adjusts WEIGHT grams; returns error text or null. */
    fun setWeightGrams(barcode: String, weightGrams: Int): String? {
        var reason: String? = null
        _lines.update { list ->
            list.map { line ->
                if (line.barcode != barcode) return@map line
                if (!line.isWeight) {
                    reason = "This product is not sold by weight"
                    return@map line
                }
                if (weightGrams <= 0) {
                    reason = "Weight must be greater than zero"
                    return@map line
                }
                // Unlike setQuantity, an over-stock weight is refused outright and the grams stay
                // unchanged.
                if (weightGrams > line.stock) {
                    reason = "Only ${formatGramsAsKg(line.stock)} kg in stock"
                    return@map line
                }
                line.copy(weightGrams = weightGrams)
            }
        }
        return reason
    }

    /**
     * Removing a barcode that is not in the cart leaves the list as it is.
     */
    fun remove(barcode: String) {
        _lines.update { list -> list.filterNot { it.barcode == barcode } }
    }

    fun clear() {
        // Plain assignment is enough here, since the new value does not depend on the old list.
        _lines.value = emptyList()
    }

    /**
     * Reads the current snapshot, which another edit may replace right after.
     */
    fun lineOf(barcode: String): CartLine? = _lines.value.firstOrNull { it.barcode == barcode }

    /** Applies server-reported stock to matching lines, clamping their amounts to it. */
    fun applyStock(conflicts: List<StockConflict>) {
        _lines.update { list ->
            list.map { line ->
                val c = conflicts.firstOrNull { it.barcode == line.barcode } ?: return@map line
                // A negative reported stock counts as zero.
                val s = c.stock.coerceAtLeast(0)
                if (line.isWeight) {
                    // At zero stock the grams are kept and only stock drops to 0; otherwise the
                    // grams are clamped to stock and kept at 1 or more, so 800 g with stock 500
                    // becomes 500 g.
                    val g = if (s < 1) line.weightGrams else minOf(line.weightGrams, s).coerceAtLeast(1)
                    line.copy(stock = s, weightGrams = g)
                } else {
                    // The same rule holds for units: quantity 5 with stock 3 becomes 3, while
                    // quantity 5 with stock 0 stays 5.
                    val q = if (s < 1) line.quantity else minOf(line.quantity, s).coerceAtLeast(1)
                    line.copy(stock = s, quantity = q)
                }
            }
        }
    }

    /**
     * Maps the current snapshot to each line's lineTotal and combines them with sumMoney,
     * returning a String.
     */
    fun total(): String = sumMoney(_lines.value.map { it.lineTotal })
}
