package com.pos.shop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.pos.shop.data.PrinterStore
import com.pos.shop.stub.PosStubServer
import com.pos.shop.ui.AdminHomeViewModel
import com.pos.shop.ui.ProductListViewModel
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Drives the admin screens through the UI. Login, waiting, scanning and selling helpers come from
 * PosTest.
 */
@RunWith(RobolectricTestRunner::class)
class AdminTest : PosTest() {
    @Test
    fun adminHomeShowsPlanAndOpensTheScannedProduct() {
        loginAdmin()
        // The starting data is a Free plan with 3 of 5 products used.
        waitFor("Free plan · 3/5 products")
        // A known barcode opens that product. An unknown one opens a new product with the code
        // already filled in.
        scanInto(AdminHomeViewModel::class, "5000111")
        waitFor("Edit product")
        waitFor("Cola 330ml")
        rule.onNode(hasContentDescription("Back")).performClick()
        waitFor("Categories & brands")
        scanInto(AdminHomeViewModel::class, "7000001")
        waitFor("New product")
        waitFor("7000001")
    }

    @Test
    fun productListLoadsSearchesAndOpensARow() {
        loginAdmin()
        click("Products")
        waitFor("Apples")
        waitFor("Cola 330ml")
        // The search is submitted with the IME action, as a user would do.
        rule.onNode(hasSetTextAction() and hasText("Search by name or barcode")).apply {
            performTextReplacement("bre")
            performImeAction()
        }
        // Apples must leave the list once the "bre" filter applies.
        waitGone("Apples")
        click("Bread")
        waitFor("Edit product")
    }

    private fun newProduct(code: String, name: String, cost: String, price: String, stock: String, weight: Boolean = false) {
        scanInto(ProductListViewModel::class, code)
        waitFor("New product")
        type("Name", name)
        // Choosing Weight makes the stock an amount in kilograms, so 2.5 shows as 2.500 kg.
        if (weight) click("Weight")
        type("Cost", cost)
        type("Price", price)
        type("Stock", stock)
        click("Save")
    }

    @Test
    fun createsUnitAndWeightProductsUpToThePlanLimit() {
        loginAdmin()
        click("Products")
        waitFor("Apples")
        newProduct("7001", "Tea", "1", "12.5", "10")
        waitFor("7001 · 12.50 AED · Stock 10")
        newProduct("7002", "Rice", "2", "4.5", "2.5", weight = true)
        waitFor("7002 · 4.50 AED / kg · Stock 2.500 kg")
        // Tea and Rice bring the count to 5, so Salt is refused by the Free plan limit.
        newProduct("7003", "Salt", "1", "2", "4")
        waitFor("The Free plan allows 5 products")
    }

    @Test
    fun editsAndDeletesProductsButNotASoldOne() {
        // Bread is sold first, so that deleting it later is refused.
        sell(PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD, "5000222" to 1)
        loginAdmin()
        click("Products")
        click("Cola 330ml".also { waitFor(it) })
        waitFor("Edit product")
        type("Price", "1.75")
        click("Save")
        // The row shows the new price formatted to two places: 1.75 AED.
        waitFor("5000111 · 1.75 AED")
        click("Cola 330ml")
        waitFor("Edit product")
        click("Delete")
        // The dialog's Delete is the last node with that text, after the screen's own button.
        clickLast("Delete")
        waitGone("Cola 330ml")
        click("Bread")
        waitFor("Edit product")
        click("Delete")
        clickLast("Delete")
        waitFor("This product has been sold, so it cannot be deleted")
    }

    /** The rows' Remove buttons, in list order, once no change is in flight. */
    private fun removeRow(index: Int) {
        // Waits until enough enabled Remove buttons exist, so that none is pressed while a change
        // is in flight.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Remove") and isEnabled()).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasText("Remove"))[index].performClick()
    }

    @Test
    fun addsAndRemovesCategoriesAndBrands() {
        loginAdmin()
        click("Categories & brands")
        waitFor("Bakery")
        type("New category", "Snacks")
        click("Add category")
        waitFor("Category added")
        waitFor("Snacks")
        removeRow(3) // Bakery, Drinks, Fruit, Snacks
        waitGone("Snacks")
        type("New brand", "Acme")
        click("Add brand")
        waitFor("Brand added")
        waitFor("Acme")
        removeRow(3) // three categories, then Acme before Fizzy
        waitGone("Acme")
    }

    @Test
    fun addsEditsAndDisablesAUser() {
        loginAdmin()
        click("Users")
        waitFor("Sam Seller")
        rule.onNode(hasContentDescription("Add user")).performClick()
        waitFor("New user")
        type("Display name", "Nina")
        type("Username", "nina")
        type("Password", "temp123")
        click("Save")
        // A new user starts with the Seller role and as active.
        waitFor("nina · Seller · Active")
        click("Nina")
        waitFor("Edit user")
        type("Display name", "Nina K")
        click("Save")
        waitFor("Nina K")
        click("Nina K")
        waitFor("Edit user")
        // Turning Active off makes saving ask for confirmation first.
        rule.onNode(isToggleable()).performClick()
        click("Save")
        waitFor("Disable Nina K? They will not be able to log in.")
        clickLast("Disable")
        waitFor("nina · Seller · Disabled")
    }

    @Test
    fun freeSwitchesAtOnceAndAPaidPlanStaysUnpaid() {
        // Pro is marked paid on the stub, so the admin starts on Pro.
        server.markPaid("PRO")
        loginAdmin()
        waitFor("Pro plan · 3/500 products")
        click("Subscription plan")
        click("Choose Free".also { waitFor(it) })
        waitFor("Switched to Free")
        waitFor("Current plan: Free")
        // A paid plan that is not paid asks for payment and leaves Free in place.
        click("Choose Pro")
        waitFor("Payment required")
        waitFor("Current plan: Free")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savesShopSettingsAndTheLogo() {
        loginAdmin()
        click("Shop settings")
        waitFor("Corner Shop")
        type("Display name", "Corner Store")
        type("Phone", "+971 4 000 0000")
        type("Currency", "USD")
        click("Europe/London")
        click("Save")
        waitFor("Saved")
        // The saved values must reach the session, not only the screen.
        graph.session.state.value.let {
            assertEquals("Corner Store", it.shopDisplayName)
            assertEquals("USD", it.currency)
            assertEquals("Europe/London", it.timezone)
        }
        // A photo picked in the gallery is uploaded, then removed.
        val photo = File(rule.activity.cacheDir, "photo.png")
        // A real 64x48 PNG. Native graphics mode lets Bitmap encode it.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Gallery")
        val activity = shadowOf(rule.activity)
        // Answers the gallery request as if the user had picked this file.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("Logo updated")
        rule.onNode(hasContentDescription("Shop logo")).assertExists()
        click("Remove")
        waitFor("Logo removed")
        waitFor("No logo")
    }

    @Test
    fun choosesATestsAndClearsThePrinter() {
        // A paired device whose received bytes printed(device) returns.
        val device = pairPrinter()
        loginAdmin()
        click("Printer")
        waitFor("No printer selected")
        click("Refresh paired devices")
        click("POS-58")
        waitFor("Selected: POS-58")
        // 80mm paper means 48 characters per line, as the store check below expects.
        click("80mm")
        // The toggle turns auto-print off, which the store check below expects.
        rule.onNode(isToggleable()).performClick()
        click("Test print")
        waitFor("Test page sent.")
        // Proves that the test page reached the device, judging by its first bytes.
        assertTrue(printed(device).startsWith("\u001b@"))
        PrinterStore(rule.activity).state.value.let {
            assertEquals(48, it.paperWidthChars)
            assertFalse(it.autoPrint)
            assertEquals("00:11:22:33:44:55", it.address)
        }
        click("Clear printer")
        waitFor("No printer selected")
    }

    @Test
    fun listsTodaysOrdersFiltersBySellerAndPrintsOne() {
        val device = pairPrinter()
        sell(PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD, "5000111" to 2)
        sell(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD, "5000222" to 1)
        // The printer is saved directly, so printing needs no setup on screen.
        graph.printer.savePrinter("00:11:22:33:44:55", "POS-58")
        loginAdmin()
        click("Orders")
        // 3.00 is the seller's two Colas and 2.00 is the admin's Bread.
        waitFor("3.00 AED")
        waitFor("2.00 AED")
        click("All sellers")
        // clickLast picks the menu entry rather than the field that now shows the same name.
        clickLast("Sam Seller")
        waitGone("2.00 AED")
        // Order rows read "seller · count items", so they are matched by substring.
        click("Sam Seller · 1 items", substring = true)
        waitFor("Print receipt")
        click("Print receipt")
        waitFor("Sent to printer")
        assertTrue(printed(device).contains("Cola 330ml"))
    }

    @Test
    fun reportsTodaysFiguresAndLowStock() {
        sell(PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD, "5000111" to 2)
        sell(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD, "5000222" to 1)
        loginAdmin()
        click("Reports")
        waitFor("Gross profit")
        rule.onNodeWithText("5.00 AED").assertExists()       // revenue 3.00 + 2.00
        rule.onNodeWithText("3.00 AED").assertExists()       // cost 1.80 + 1.20
        waitFor("Revenue 3.00 AED")
        waitFor("Bread  ·  5000222  ·  2 left")
        // An empty threshold must be refused with this message.
        type("Threshold", "")
        click("Update low stock")
        waitFor("Low-stock threshold must be a whole number, zero or greater")
    }

    /** Holds back the requests to [path] whose query lacks [filter] until the returned gate opens. */
    private fun holdUnfiltered(path: String, filter: String) = CountDownLatch(1).also { gate ->
        server.beforeServing = { ex ->
            if (ex.requestURI.path == path && filter !in ex.requestURI.query.orEmpty()) gate.await()
        }
    }

    /** For an answer that must never land: [text] stays off the screen for a while. */
    private fun neverShows(text: String) = assertTrue(runCatching {
        // Passes only when the wait times out, i.e. the text stayed absent for 1.5 s.
        rule.waitUntil(1_500) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }.isFailure)

    @Test
    fun anEarlierRequestThatAnswersLastNeverReplacesTheCurrentChoice() {
        sell(PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD, "5000111" to 2)
        sell(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD, "5000222" to 1)
        loginAdmin()
        // Holds the unfiltered product list, so that its answer arrives after the search result.
        var gate = holdUnfiltered("/api/products", "q=")
        click("Products")
        rule.onNode(hasSetTextAction() and hasText("Search by name or barcode")).apply {
            performTextReplacement("bre")
            performImeAction()
        }
        waitFor("Bread")
        // Releasing the gate now makes the stale answer land last, and it must be ignored.
        gate.countDown()
        neverShows("Apples")
        // Orders and reports: the answer for all sellers is held while Sam Seller is chosen.
        for ((screen, samOnly, allSellers) in listOf(
            Triple("Orders", "Sam Seller · 1 items", "2.00 AED"), Triple("Reports", "1.80 AED", "5.00 AED"))) {
            // Returns to the admin home before opening the next screen.
            rule.onNode(hasContentDescription("Back")).performClick()
            // Holds requests without sellerId, which is the answer for all sellers.
            gate = holdUnfiltered("/api/${screen.lowercase()}", "sellerId")
            click(screen)
            click("All sellers")
            clickLast("Sam Seller".also { waitFor(it) })
            waitFor(samOnly)
            gate.countDown()
            neverShows(allSellers)
        }
    }
}
