/*
 * Drives the login flows end to end through MainActivity against the PosStubServer set up by
 * PosTest. It covers refused credentials, the landing screen for each role, a forced password
 * change, logout, and a session ended from the server side. Each test fills the login form through
 * the shared helpers and then waits for screen text, so every check depends on the exact strings
 * the screens show.
 */
package com.pos.shop

import com.pos.shop.data.SellerBody
import com.pos.shop.stub.PosStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : PosTest() {
    @Test
    fun wrongPasswordIsRefusedThenAdminLandsOnAdminHome() {
        // The error must show before the password is retyped; the other fields keep their values,
        // so only the password field and the button are touched again.
        login(PosStubServer.ADMIN, "nope")
        waitFor("Wrong shop name, username or password")
        type("Password", PosStubServer.ADMIN_PASSWORD)
        click("Log in")
        waitFor("Categories & brands")
    }

    @Test
    fun sellerLandsOnSale() {
        loginSeller()
        waitFor("Sam Seller")
    }

    @Test
    fun userWhoMustChangePasswordIsSentThereAndGoesOnAfterIt() {
        // An admin's new user gets a temporary password.
        runBlocking {
            // Seeding goes straight through the repository under runBlocking and then logs out, so
            // the UI still starts from the login screen for nina's first login.
            graph.repository.login(server.baseUrl, PosStubServer.SHOP, PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD)
            graph.repository.saveSeller(null, SellerBody("Nina", "nina", "temp123", "SELLER", true))
            graph.repository.logout()
        }
        login("nina", "temp123")
        waitFor("Choose a new password to continue.")
        type("Current password", "temp123")
        type("New password", "fresh123")
        type("Confirm new password", "fresh124")
        // clickLast takes the last clickable node with this text, because the label repeats on
        // this screen and onNodeWithText would fail on several matches.
        clickLast("Change password")
        waitFor("New password and confirmation do not match")
        type("Confirm new password", "fresh123")
        clickLast("Change password")
        waitFor("Scan a barcode to start a sale.")
    }

    @Test
    fun adminLogsOut() {
        loginAdmin()
        click("Log out")
        waitFor("Server address")
        assertNull(graph.session.state.value.token)
    }

    @Test
    fun a401FromTheServerEndsTheSession() {
        loginSeller()
        // Another device: the admin disables this seller, which ends the seller's sessions.
        api(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD, "PUT", "/api/sellers/2",
            """{"displayName":"Sam Seller","username":"sam","password":null,"role":"SELLER","active":false}""")
        // Adding a barcode is the first server call after the seller is disabled; its 401 must
        // send the app back to login and clear the stored token.
        type("Type Code", "5000111")
        click("Add typed barcode")
        waitFor("Server address")
        assertNull(graph.session.state.value.token)
    }
}
