/*
 * Drives SaleScannerViewModel and CartViewModel against a PosRepository that is logged in as the
 * stub server's seller. Barcode lookups finish on another thread, so settle keeps idling the main
 * looper until a condition holds. looper.idleFor moves the main looper's clock forward to test how
 * long a code must be out of view before it counts again.
 */
package com.pos.shop.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pos.shop.data.CartStore
import com.pos.shop.data.PosRepository
import com.pos.shop.data.SessionStore
import com.pos.shop.data.SyncManager
import com.pos.shop.stub.PosStubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaleViewModelsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly seeded server,
     * which is stopped in stop.
     */
    private val server = PosStubServer().start()
    private val cart = CartStore()
    private val repository = PosRepository(SessionStore(ApplicationProvider.getApplicationContext<Context>()), cart, SyncManager())
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        // Logging in blocks during construction, so every test starts with a session.
        runBlocking { repository.login(server.baseUrl, PosStubServer.SHOP, PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD) }
    }

    @After
    fun stop() = server.stop()

    /** Lookups answer on another thread; lets them land on the main looper. */
    private fun settle(done: () -> Boolean) {
        // Polls for up to 500 rounds of 10 ms, about five seconds, then returns without failing. A
        // timeout shows up in the assertions that follow.
        repeat(500) { if (done()) return; looper.idle(); Thread.sleep(10) }
    }

    /**
     * Gives 0 while the cart has no line for the code.
     */
    private fun quantity() = cart.lineOf("5000111")?.quantity ?: 0

    @Test
    fun aCodeHeldInTheCameraIsAddedOnceUntilItHasBeenOutOfViewLongEnough() {
        val vm = SaleScannerViewModel(repository, cart)
        fun frame(vararg codes: String) {
            onSaleFrame(vm, codes.toList()) {}
            // Each frame waits until the view model is no longer busy, so its lookup has finished
            // before the next frame arrives.
            settle { !vm.busy }
        }
        frame("5000111")
        frame("5000111")
        assertEquals(1, quantity())
        // 300 ms out of view is not enough for the code to count again; after a further 700 ms it
        // is. The test does not pin the exact limit.
        looper.idleFor(Duration.ofMillis(300))
        frame()
        frame("5000111")
        assertEquals(1, quantity())
        looper.idleFor(Duration.ofMillis(700))
        frame()
        frame("5000111")
        assertEquals(2, quantity())
        // Typed codes never wait for the lock.
        vm.onManualBarcode("5000111") {}
        settle { quantity() == 3 }
        assertEquals(3, quantity())
    }

    /**
     * The cart's weight prompt, through its view model: under Robolectric a text field in a dialog
     * never lets Compose go idle, so the dialog itself cannot be driven.
     */
    @Test
    fun aWeightProductInTheCartAsksForKilograms() {
        val vm = CartViewModel(repository, cart)
        // In PosStubServer, 2000333 is seeded as a WEIGHT product, so adding it is expected to
        // open the weight prompt.
        vm.addBarcode("2000333")
        settle { vm.weightPrompt != null }
        assertEquals("Enter weight in kg", vm.notice)
        // Four decimals are refused, as in parseKgToGrams, so the prompt is expected to stay open
        // with a new notice.
        vm.weightInput = "1.2345"
        vm.confirmWeight()
        assertEquals("Enter weight like 1.250", vm.notice)
        vm.weightInput = "0.5"
        vm.confirmWeight()
        assertNull(vm.weightPrompt)
        // 0.5 kg is expected to be stored as 500 grams on the line.
        assertEquals(500, cart.lineOf("2000333")!!.weightGrams)
    }
}
