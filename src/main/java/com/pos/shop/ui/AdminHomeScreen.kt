/*
 * Shows the admin's home menu and routes scanned barcodes to product lookup. A view model is built
 * from the graph's repository, and every barcode that BarcodeEffect reports is passed with
 * onOpenProduct to that view model's lookup. The session state supplies the plan line. The view
 * model's loading and error state control the scan button, the error text and the spinner.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun AdminHomeScreen(
    displayName: String?,
    onScan: () -> Unit,
    onOpenProduct: (String) -> Unit,
    onProducts: () -> Unit,
    onCatalog: () -> Unit,
    onPlan: () -> Unit,
    onSellers: () -> Unit,
    onOrders: () -> Unit,
    onReports: () -> Unit,
    onSettings: () -> Unit,
    onPrinter: () -> Unit,
    onLogout: () -> Unit,
) {
    val graph = LocalGraph.current
    // The factory lambda runs only when no instance exists yet for this owner, so graph.repository
    // is read once, at creation.
    val vm: AdminHomeViewModel = viewModel { AdminHomeViewModel(graph.repository) }
    val session by graph.session.state.collectAsStateWithLifecycle()
    // Keyed on vm and onOpenProduct so BarcodeEffect gets the same lambda across recompositions
    // until one of them changes.
    val onBarcode = remember(vm, onOpenProduct) { { code: String -> vm.lookup(code, onOpenProduct) } }
    BarcodeEffect(onBarcode)
    PosScaffold(title = "Admin", subtitle = displayName, onLogout = onLogout) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null maxProducts means no cap: 12 products shows "12/∞", and a limit of 50 shows
            // "12/50".
            val limit = session.maxProducts?.toString() ?: "∞"
            Text("${session.planName} plan · ${session.productCount}/$limit products")
            // Only scanning is disabled during a lookup; the other buttons stay enabled.
            LargeButton("Scan barcode", onScan, enabled = !vm.loading)
            LargeButton("Products", onProducts)
            LargeButton("Categories & brands", onCatalog)
            LargeButton("Users", onSellers)
            LargeButton("Orders", onOrders)
            LargeButton("Reports", onReports)
            LargeButton("Subscription plan", onPlan)
            LargeButton("Shop settings", onSettings)
            LargeButton("Printer", onPrinter)
            ErrorText(vm.error)
            if (vm.loading) { Spacer(Modifier.height(8.dp)); CircularProgressIndicator() }
        }
    }
}
