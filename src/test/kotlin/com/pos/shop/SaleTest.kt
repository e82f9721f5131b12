/*
 * Exercises the seller's sale screen against PosStubServer with typed barcodes, the scanner
 * screen, stock limits, a checkout conflict and the bill actions. The expected strings carry the
 * server's catalog: 5000111 at 1.50 AED with 24 in stock, 5000222 at 2.00 AED with 3, and 2000333
 * sold by weight at 3.20 AED per kg with 5 kg in stock.
 */
package com.pos.shop

import android.content.Intent
import com.pos.shop.stub.PosStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaleTest : PosTest() {
    private fun addTyped(code: String) {
        type("Type Code", code)
        click("Add typed barcode")
    }

    @Test
    fun buildsASaleWithinStockThenDiscardsIt() {
        loginSeller()
        addTyped("5000111")
        waitFor("1 × 1.50 AED")
        click("+")
        waitFor("2 × 1.50 AED")
        click("−")
        waitFor("1 × 1.50 AED")
        // Each pass adds one unit, so the line reads 1, 2, then 3 × 2.00 AED; the fourth add is
        // refused with the stock message.
        repeat(3) { addTyped("5000222"); waitFor("${it + 1} × 2.00 AED") }
        addTyped("5000222")
        waitFor("Only 3 in stock")
        // 1 × 1.50 plus 3 × 2.00 gives 7.50 AED.
        waitFor("Total 7.50 AED")
        click("Discard sale")
        click("Discard")
        waitFor("Scan a barcode to start a sale.")
    }

    @Test
    fun aStockConflictAdjustsTheCartThenTheSaleCompletes() {
        loginSeller()
        addTyped("5000222")
        waitFor("1 × 2.00 AED")
        addTyped("5000222")
        waitFor("2 × 2.00 AED")
        // Another till sells bread meanwhile.
        sell(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD, "5000222" to 2)
        click("Complete sale")
        click("Complete")
        waitFor("5000222: 1 left, asked for 2")
        waitFor("1 × 2.00 AED")
        click("Complete sale")
        click("Complete")
        waitFor("Sale receipt")
        waitFor("Total 2.00 AED")
    }

    @Test
    fun saleScannerAddsTypedCodesAndEditsQuantityAndWeight() {
        loginSeller()
        click("Scan barcode")
        waitFor("Scan items")
        type("Type Code", "5000111")
        click("Add code")
        waitFor("Quantity 1 of 24 in stock")
        click("+")
        waitFor("Quantity 2 of 24 in stock")
        click("−")
        waitFor("Quantity 1 of 24 in stock")
        type("Type Code", "2000333")
        click("Add code")
        waitFor("Enter weight in kg")
        type("Weight (kg)", "1.25")
        click("Add weight")
        // Weights show in kg with three decimals; Save weight then replaces 1.25 with 2 rather
        // than adding to it.
        waitFor("1.250 kg of 5.000 kg in stock")
        type("Weight (kg)", "2")
        click("Save weight")
        waitFor("2.000 kg of 5.000 kg in stock")
        click("Back to cart")
        waitFor("2.000 kg × 3.20 AED / kg")
        waitFor("1 × 1.50 AED")
    }

    @Test
    fun billAutoPrintsSharesAndStartsANewSale() {
        val device = pairPrinter()
        // A saved printer makes the bill print on its own once the sale completes.
        graph.printer.savePrinter("00:11:22:33:44:55", "POS-58")
        loginSeller()
        addTyped("5000111")
        waitFor("1 × 1.50 AED")
        click("Complete sale")
        click("Complete")
        waitFor("Sent to printer")
        assertTrue(printed(device).contains("TOTAL"))
        click("Share bill")
        val activity = shadowOf(rule.activity)
        // Waits until an activity start is recorded before reading it.
        rule.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        // nextStartedActivity takes the recorded chooser, whose EXTRA_INTENT is the plain-text
        // send intent holding the bill.
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Total 1.50 AED"))
        click("New sale")
        waitFor("Scan a barcode to start a sale.")
    }
}
