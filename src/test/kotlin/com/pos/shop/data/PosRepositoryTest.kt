/*
 * Integration tests for PosRepository over real HTTP against PosStubServer, with a Robolectric
 * context for SessionStore. The repository shares its session and cart objects with the test, so
 * each test can read what a response did to the token, the mustChangePassword flag and the cart
 * lines. Each test gets a fresh server, which is stopped in @After.
 */
package com.pos.shop.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pos.shop.stub.PosStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosRepositoryTest {
    private val server = PosStubServer().start()
    private val session = SessionStore(ApplicationProvider.getApplicationContext<Context>())
    private val cart = CartStore()
    private val repository = PosRepository(session, cart, SyncManager())
    private val cola = Product(11, "5000111", "Cola", "1.50", 24, null, null, null, "")

    @After
    fun stop() = server.stop()

    private fun loginAdmin() = runBlocking {
        // The shop name is sent trimmed and lower-cased.
        repository.login(server.baseUrl + "/", " Corner ", PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD)
    }

    @Test
    fun fieldMessagesFollowTheServersError() = runBlocking {
        assertTrue(loginAdmin() is ApiResult.Ok)
        val err = repository.saveProduct(null, ProductBody("", "Tea", "x", "1.00", 1, "UNIT", null, null, null)) as ApiResult.Err
        assertEquals(400, err.code)
        // The general message comes first, then each field error on its own line.
        assertEquals("Invalid input\nBarcode is required\nCost must be a price like 1.50", err.message)
    }

    @Test
    fun a401EndsTheSessionAndSaleButNotOnLoginOrPasswordChange() = runBlocking {
        loginAdmin()
        cart.tryAdd(cola)
        // A 401 from a wrong current password or from a failed login leaves the token and the cart
        // in place.
        val wrong = repository.changePassword("nope", "fresh123") as ApiResult.Err
        assertEquals(401, wrong.code)
        assertTrue(repository.login(server.baseUrl, "corner", PosStubServer.ADMIN, "nope") is ApiResult.Err)
        assertNotNull(session.state.value.token)
        assertEquals(1, cart.lines.value.size)
        // Swaps in a token the server does not know, so the next call gets a 401.
        session.saveLogin("stale", "ADMIN", "Amal", false, null)
        assertEquals(401, (repository.products("") as ApiResult.Err).code)
        assertNull(session.state.value.token)
        // A 401 on an ordinary call clears both the token and the cart.
        assertTrue(cart.lines.value.isEmpty())
    }

    @Test
    fun aRequiredPasswordChangeIsFlagged() = runBlocking {
        loginAdmin()
        repository.saveSeller(null, SellerBody("Nina", "nina", "temp123", "SELLER", true))
        repository.login(server.baseUrl, "corner", "nina", "temp123")
        // After the flag is cleared locally, the server still refuses the next call, and the flag
        // is expected to be set again.
        session.markPasswordChanged()
        val err = repository.products("") as ApiResult.Err
        assertEquals("Change the password before continuing.", err.message)
        assertTrue(session.state.value.mustChangePassword)
    }

    @Test
    fun badOrUnreachableServersAreReported() = runBlocking {
        assertEquals(
            "Enter a valid server address, such as https://shop.example.com",
            (repository.login("shop", "corner", "admin", "x") as ApiResult.Err).message,
        )
        assertEquals(
            "Server unreachable. Check the address and the network.",
            (repository.login("http://127.0.0.1:1", "corner", "admin", "x") as ApiResult.Err).message,
        )
    }
}
