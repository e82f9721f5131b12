/*
 * Unit tests for CartStore that need no Android runtime. They cover adding products against stock,
 * weight lines kept in grams, quantity and weight edits, and clamping lines to stock the server
 * reports. product varies only the barcode, stock, sale type and price. For WEIGHT products stock
 * is in grams, so 1000 shows as 1.000 kg.
 */
package com.pos.shop.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CartStoreTest {
    private val cart = CartStore()

    private fun product(code: String, stock: Int, saleType: String = "UNIT", price: String = "2.00") =
        Product(1, code, "P$code", price, stock, null, null, null, "", null, saleType)

    @Test
    fun unitAddsStopAtStockUntilARestock() {
        assertEquals(CartAddResult.Rejected("Out of stock"), cart.tryAdd(product("a", 0)))
        cart.tryAdd(product("b", 2))
        cart.tryAdd(product("b", 2))
        // The third add of a product with stock 2 is refused, and the line stays at 2.
        assertEquals(CartAddResult.Rejected("Only 2 in stock"), cart.tryAdd(product("b", 2)))
        assertEquals(2, cart.lineOf("b")!!.quantity)
        // The same barcode with stock 5 lets a third unit in, so the line follows the stock of the
        // latest product passed; 3 × 2.00 gives 6.00.
        assertTrue(cart.tryAdd(product("b", 5)) is CartAddResult.Added)
        assertEquals("6.00", cart.total())
    }

    @Test
    fun weightProductsAskForAWeightAndAddGramsWithinStock() {
        val apples = product("w", 1000, "WEIGHT", "3.20")
        assertTrue(cart.tryAdd(apples) is CartAddResult.NeedsWeight)
        cart.tryAddWeight(apples, 800)
        // 800 g of 1000 leaves 200 g, which the message shows as 0.200 kg.
        assertEquals(CartAddResult.Rejected("Only 0.200 kg left in stock"), cart.tryAddWeight(apples, 300))
        cart.tryAddWeight(apples, 200)
        assertEquals(CartAddResult.Rejected("Not enough stock"), cart.tryAddWeight(apples, 1))
        assertEquals(1000, cart.lineOf("w")!!.weightGrams)
        // 1000 g at 3.20 per kg totals 3.20.
        assertEquals("3.20", cart.total())
        assertEquals(CartAddResult.Rejected("Enter a weight greater than zero"), cart.tryAddWeight(apples, 0))
        assertEquals(CartAddResult.Rejected("This product is not sold by weight"), cart.tryAddWeight(product("u", 5), 100))
    }

    @Test
    fun quantityAndWeightEditsStayWithinStock() {
        cart.tryAdd(product("b", 3))
        assertEquals("Only 3 in stock", cart.setQuantity("b", 5))
        assertEquals(3, cart.lineOf("b")!!.quantity)
        // Setting 0 returns no error and leaves the quantity at 1 rather than removing the line.
        assertNull(cart.setQuantity("b", 0))
        assertEquals(1, cart.lineOf("b")!!.quantity)
        cart.tryAddWeight(product("w", 1000, "WEIGHT"), 500)
        assertEquals("Use weight for this product", cart.setQuantity("w", 2))
        assertEquals("Only 1.000 kg in stock", cart.setWeightGrams("w", 1500))
        assertEquals("This product is not sold by weight", cart.setWeightGrams("b", 100))
        assertEquals(500, cart.lineOf("w")!!.weightGrams)
    }

    @Test
    fun serverStockClampsLinesAndAnEmptyShelfKeepsThem() {
        cart.tryAdd(product("b", 3)); cart.setQuantity("b", 3)
        cart.tryAdd(product("c", 5)); cart.setQuantity("c", 2)
        cart.tryAddWeight(product("w", 1000, "WEIGHT"), 750)
        // Each conflict gives the server's available amount and the requested amount. b drops from
        // 3 to 1 and w from 750 g to 500 g, while c, at zero stock, keeps its 2 and records stock
        // 0.
        cart.applyStock(listOf(StockConflict("b", 1, 3), StockConflict("w", 500, 750), StockConflict("c", 0, 2)))
        assertEquals(1, cart.lineOf("b")!!.quantity)
        assertEquals(500, cart.lineOf("w")!!.weightGrams)
        cart.lineOf("c")!!.let { assertEquals(2, it.quantity); assertEquals(0, it.stock) }
    }
}
