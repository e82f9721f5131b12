/*
 * Builds the app's navigation graph around a session state that is collected once here and read by
 * every destination. The start screen is chosen from that state, and after that, routing is driven
 * by screen callbacks and by session events, which reset the back stack. Data moves between
 * screens in two ways: through route arguments (an order id and a scan mode) and through mutable
 * fields on AppGraph, which a screen sets just before it navigates. The graph and the controller
 * are also exposed to all descendants through composition locals.
 */
package com.pos.shop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pos.shop.AppGraph
import com.pos.shop.data.SessionEvent

@Composable
fun PosNav(graph: AppGraph) {
    val nav = rememberNavController()
    val session by graph.session.state.collectAsStateWithLifecycle()
    // remember has no keys, so the start route comes only from the first session value and later
    // session changes never alter startDestination. The checks run in order: with a token,
    // mustChangePassword set and role ADMIN, the start is change_password, not admin.
    val start = remember {
        when {
            session.token.isNullOrBlank() -> "login"
            session.mustChangePassword -> "change_password"
            session.role == "ADMIN" -> "admin"
            else -> "cart"
        }
    }
    // Keyed on graph, so collection keeps running across recompositions and restarts only if a
    // different graph is passed in.
    LaunchedEffect(graph) {
        // Route on session events and clear the whole back stack.
        graph.session.events.collect { event ->
            when (event) {
                SessionEvent.LoggedOut -> nav.navigate("login") {
                    // Popping to the graph id inclusively removes every entry, including the start
                    // destination, so pressing back on login leaves the host instead of reaching a
                    // signed-in screen.
                    popUpTo(nav.graph.id) { inclusive = true }
                }
                SessionEvent.PasswordChangeRequired -> nav.navigate("change_password") {
                    popUpTo(nav.graph.id) { inclusive = true }
                }
            }
        }
    }
    // Wrapping the NavHost lets every destination read the same graph and controller without
    // taking them as parameters.
    CompositionLocalProvider(LocalGraph provides graph, LocalNav provides nav) {
        NavHost(nav, startDestination = start) {
            composable("login") {
                // A forced password change outranks the role, and removing login from the stack
                // keeps back from returning to the sign-in form.
                LoginScreen(session.baseUrl, session.shopName, onSuccess = { role, forcePwChange ->
                    val dest = when {
                        forcePwChange -> "change_password"
                        role == "ADMIN" -> "admin"
                        else -> "cart"
                    }
                    nav.navigate(dest) { popUpTo("login") { inclusive = true } }
                })
            }
            composable("change_password") {
                ChangePasswordScreen(
                    username = session.displayName,
                    onChanged = {
                        val dest = if (session.role == "ADMIN") "admin" else "cart"
                        nav.navigate(dest) { popUpTo("change_password") { inclusive = true } }
                    },
                    onLoggedOut = { graph.logout() },
                )
            }
            composable("admin") {
                // product_form takes no route argument, so the barcode of a product opened here
                // reaches it only through graph.pendingBarcode, set before the navigate call.
                AdminHomeScreen(
                    displayName = session.displayName,
                    onScan = { nav.navigate("scan/product") },
                    onOpenProduct = { code -> graph.pendingBarcode = code; nav.navigate("product_form") },
                    onProducts = { nav.navigate("products") },
                    onCatalog = { nav.navigate("catalog") },
                    onPlan = { nav.navigate("plan") },
                    onSellers = { nav.navigate("sellers") },
                    onOrders = { nav.navigate("orders") },
                    onReports = { nav.navigate("reports") },
                    onSettings = { nav.navigate("settings") },
                    onPrinter = { nav.navigate("printer") },
                    onLogout = { graph.logout() },
                )
            }
            composable("catalog") {
                CatalogScreen(
                    displayName = session.displayName,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("plan") {
                PlanScreen(
                    displayName = session.displayName,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("printer") {
                PrinterSettingsScreen(
                    displayName = session.displayName,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("products") {
                ProductListScreen(
                    displayName = session.displayName,
                    onBack = { nav.popBackStack() },
                    onScan = { nav.navigate("scan/product") },
                    onOpen = { barcode -> graph.pendingBarcode = barcode; nav.navigate("product_form") },
                )
            }
            composable("product_form") { ProductFormScreen(session.displayName, onBack = { nav.popBackStack() }, onScan = { nav.navigate("scan/product") }) }
            // A null seller marks a new entry, so pendingSellerIsNew is true exactly when s is
            // null. Both fields are written before seller_form opens.
            composable("sellers") { SellersScreen(session.displayName, onBack = { nav.popBackStack() }, onOpen = { s -> graph.pendingSeller = s; graph.pendingSellerIsNew = (s == null); nav.navigate("seller_form") }) }
            composable("seller_form") { SellerFormScreen(onBack = { nav.popBackStack() }, displayName = session.displayName) }
            composable("orders") { OrdersScreen(session.displayName, onBack = { nav.popBackStack() }, onOpen = { id -> nav.navigate("order/$id") }) }
            // A missing id argument falls back to 0L rather than failing.
            composable("order/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry -> val id = entry.arguments?.getLong("id") ?: 0L; OrderDetailScreen(id, session.displayName, onBack = { nav.popBackStack() }) }
            composable("reports") { ReportsScreen(session.displayName, onBack = { nav.popBackStack() }) }
            composable("settings") { SettingsScreen(session.displayName, onBack = { nav.popBackStack() }) }
            composable("cart") {
                CartScreen(
                    displayName = session.displayName,
                    onScan = { nav.navigate("scan/sale") },
                    onPrinter = { nav.navigate("printer") },
                    onLogout = { graph.logout() },
                    onSaleCompleted = { order -> graph.pendingBill = order; nav.navigate("bill") },
                )
            }
            composable("bill") {
                // The checked-out order travels through graph.pendingBill rather than a route
                // argument, so the bill screen depends on the cart having set it before navigating
                // here.
                // Taken once, so clearing it on the way out does not pop the next screen.
                val order = remember { graph.pendingBill }
                // Popping inside an effect keeps navigation out of the composition pass itself.
                // Without it, a bill route reached with no pending order would leave a blank
                // screen.
                if (order == null) {
                    LaunchedEffect(Unit) { nav.popBackStack() }
                } else {
                    // For a new sale, popUpTo("cart") inclusive removes the old cart and
                    // everything above it, such as bill and printer, and then pushes a fresh cart
                    // entry.
                    BillScreen(
                        order = order,
                        onNewSale = { graph.pendingBill = null; nav.navigate("cart") { popUpTo("cart") { inclusive = true } } },
                        onPrinterSettings = { nav.navigate("printer") },
                    )
                }
            }
            // Only the mode "sale" opens SaleScannerScreen. Any other value, including "product"
            // or an empty string for a missing argument, opens ScannerScreen.
            composable("scan/{mode}", arguments = listOf(navArgument("mode") { type = NavType.StringType })) { entry ->
                val mode = entry.arguments?.getString("mode") ?: ""
                if (mode == "sale") {
                    SaleScannerScreen(onBackToCart = { nav.popBackStack() })
                } else {
                    // The barcode is stored under "scannedBarcode" in the previous entry's saved
                    // state before popping, so the screen that opened the scanner can read it on
                    // return. With no previous entry, the safe calls drop the value and only the
                    // pop happens.
                    ScannerScreen(
                        onDismiss = { nav.popBackStack() },
                        onBarcode = { code ->
                            nav.previousBackStackEntry?.savedStateHandle?.set("scannedBarcode", code)
                            nav.popBackStack()
                        },
                    )
                }
            }
        }
    }
}
