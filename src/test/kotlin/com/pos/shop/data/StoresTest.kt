/*
 * Robolectric tests for SessionStore and PrinterStore. Each test writes through one store and then
 * reads through a new store built on the same application context, so a value passes only if the
 * first store persisted it. The event test collects the store's event flow on an unconfined
 * coroutine and compares the whole list at the end.
 */
package com.pos.shop.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * productCount 7 and a null maxProducts are expected to reach the session state unchanged, and
     * planName is expected to come from plan's second field, "Business".
     */
    private val shop = ShopDto(
        1, "corner", "Corner Shop", currencyLabel = "AED", timezone = "Asia/Dubai",
        plan = PlanDto("BUSINESS", "Business", "99"), productCount = 7, maxProducts = null,
    )

    @Test
    fun aSessionOutlivesARestartAndSignOutKeepsTheAddressAndShop() {
        val store = SessionStore(app)
        store.saveBaseUrl("http://127.0.0.1:8080")
        store.saveLogin("t", "ADMIN", "Amal", false, shop)
        // A second SessionStore on the same context acts as a restart: it sees only what the first
        // one stored.
        SessionStore(app).state.value.let {
            assertEquals("t", it.token)
            assertEquals("Business", it.planName)
            assertEquals(7, it.productCount)
            assertNull(it.maxProducts)
        }
        // After clearAuth the token is expected to be gone, while the base URL and the shop's
        // display name stay for the next login.
        store.clearAuth()
        SessionStore(app).state.value.let {
            assertNull(it.token)
            assertEquals("http://127.0.0.1:8080", it.baseUrl)
            assertEquals("Corner Shop", it.shopDisplayName)
        }
    }

    @Test
    fun aPasswordChangeIsAnnouncedOnceAndSignOutOnlyWithASession() {
        val store = SessionStore(app)
        val events = mutableListOf<SessionEvent>()
        // Unconfined starts the collector at once on this thread, so it is subscribed before the
        // first store call. The assertion below reads the list without waiting.
        CoroutineScope(Dispatchers.Unconfined).launch { store.events.collect { events += it } }
        // With no session yet, this clearAuth is expected to emit nothing, because the only
        // LoggedOut in the expected list comes from the second clearAuth.
        store.clearAuth()
        store.requirePasswordChange()
        // Repeating the request is expected to announce PasswordChangeRequired only once.
        store.requirePasswordChange()
        assertTrue(SessionStore(app).state.value.mustChangePassword)
        store.saveLogin("t", "SELLER", "Sam", true, null)
        store.clearAuth()
        assertEquals(listOf(SessionEvent.PasswordChangeRequired, SessionEvent.LoggedOut), events)
        assertFalse(store.state.value.mustChangePassword)
    }

    @Test
    fun printerSettingsPersistAndPaperWidthSnaps() {
        val store = PrinterStore(app)
        assertFalse(store.state.value.isConfigured)
        store.savePrinter("00:11:22:33:44:55", "POS-58")
        // 40 is halfway between 32 and 48 and is expected to snap up to 48.
        store.setPaperWidth(40)
        store.setAutoPrint(false)
        PrinterStore(app).state.value.let {
            assertEquals(PrinterSettings("00:11:22:33:44:55", "POS-58", 48, false), it)
        }
        // 32 must hold after this snap of 39 and after clearPrinter; the test does not tell which
        // of the two sets it.
        store.setPaperWidth(39)
        store.clearPrinter()
        PrinterStore(app).state.value.let {
            assertFalse(it.isConfigured)
            assertEquals(32, it.paperWidthChars)
        }
    }
}
