/*
 * Renders the checkout screen, which turns scanned or typed barcodes into cart lines and then
 * completes or discards the sale. Cart lines and the session currency are collected from the
 * shared graph, and every user action goes through CartViewModel, which works on the same cart.
 * Remembered flags choose which confirmation dialog is shown, while the weight dialog follows the
 * view model's weightPrompt. A finished order reaches the caller through onSaleCompleted.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.formatGramsAsKg
import com.pos.shop.data.formatMoney

/** Scan-first checkout: add lines, then complete or discard the sale. */
@Composable
fun CartScreen(
    displayName: String?,
    onScan: () -> Unit,
    onPrinter: () -> Unit,
    onLogout: () -> Unit,
    onSaleCompleted: (OrderDetail) -> Unit,
) {
    val graph = LocalGraph.current
    // The factory lambda runs only when no CartViewModel exists yet for this owner, so later
    // recompositions reuse the same instance and its state.
    val vm: CartViewModel = viewModel { CartViewModel(graph.repository, graph.cart) }
    // Lines are read from graph.cart rather than from the view model, so edits made through vm
    // appear here once the cart emits them.
    val lines by graph.cart.lines.collectAsStateWithLifecycle()
    val session by graph.session.state.collectAsStateWithLifecycle()

    // These flags use remember, not rememberSaveable, so they are lost if the screen is recreated.
    var typed by remember { mutableStateOf("") }
    var askComplete by remember { mutableStateOf(false) }
    var askDiscard by remember { mutableStateOf(false) }
    var askLogout by remember { mutableStateOf(false) }

    // Scanned codes take the same addBarcode path as typed ones.
    BarcodeEffect { barcode -> vm.addBarcode(barcode) }

    // Hand a finished order to the caller once.
    LaunchedEffect(vm.completedOrder) {
        // The let skips the callback whenever consumeCompletedOrder returns null.
        vm.consumeCompletedOrder()?.let { onSaleCompleted(it) }
    }

    // Keyed on the collected lines, so the total follows every cart change.
    val total = remember(lines, session.currency) { formatMoney(graph.cart.total(), session.currency) }

    // With an empty cart, logout goes straight through; otherwise the askLogout dialog asks to
    // discard the sale first.
    PosScaffold("Sale", displayName, onLogout = { if (lines.isEmpty()) onLogout() else askLogout = true }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            if (lines.isEmpty()) {
                // The hint sits above the LazyColumn, which stays composed and simply has no rows.
                EmptyText("Scan a barcode to start a sale.")
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Compose requires item keys to be unique, so each barcode may appear in lines at
                // most once.
                items(lines, key = { it.barcode }) { line ->
                    LineRow(
                        line = line,
                        currency = session.currency,
                        onInc = { vm.setQuantity(line.barcode, line.quantity + 1) },
                        onDec = { vm.setQuantity(line.barcode, line.quantity - 1) },
                        onRemove = { vm.remove(line.barcode) },
                    )
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Total $total", style = MaterialTheme.typography.headlineSmall)
                ErrorText(vm.notice)
                LargeButton("Scan barcode", onScan, enabled = !vm.busy)
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Type Code") },
                    singleLine = true,
                )
                // Input " 123 " is trimmed to "123". Blank input is ignored and left in the field;
                // otherwise the field is cleared before the code is added.
                LargeButton("Add typed barcode", {
                    val code = typed.trim()
                    if (code.isNotEmpty()) { typed = ""; vm.addBarcode(code) }
                }, enabled = !vm.busy)
                // Complete and Discard both need at least one line and no operation in progress.
                LargeButton("Complete sale", { askComplete = true },
                    enabled = !vm.busy && lines.isNotEmpty())
                LargeButton("Discard sale", { askDiscard = true },
                    enabled = lines.isNotEmpty() && !vm.busy)
                LargeButton("Printer", onPrinter, enabled = !vm.busy)
            }
        }
    }

    // The weight dialog stays open while weightPrompt is non-null; its input lives in
    // vm.weightInput rather than in local state.
    vm.weightPrompt?.let { item ->
        AlertDialog(
            onDismissRequest = { vm.dismissWeight() },
            title = { Text(item.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The price is per kilogram, and stockQuantity is passed to formatGramsAsKg,
                    // so weighed stock is held in grams.
                    Text(
                        "${formatMoney(item.sellingPrice, session.currency)} / kg  ·  Stock ${formatGramsAsKg(item.stockQuantity)} kg",
                    )
                    OutlinedTextField(
                        value = vm.weightInput,
                        onValueChange = { vm.weightInput = it },
                        label = { Text("Weight (kg)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    // Shows vm.notice inside the dialog, so weight errors stay visible while it
                    // covers the screen.
                    ErrorText(vm.notice)
                }
            },
            confirmButton = { TextButton(onClick = { vm.confirmWeight() }) { Text("Add") } },
            dismissButton = { TextButton(onClick = { vm.dismissWeight() }) { Text("Cancel") } },
        )
    }

    if (askComplete) {
        // The message uses the total from the current composition, the same value shown on screen.
        ConfirmDialog("Complete sale", "Complete this sale for $total?", "Complete",
            onConfirm = { askComplete = false; vm.complete() }, onDismiss = { askComplete = false })
    }
    if (askDiscard) {
        ConfirmDialog("Discard sale", "Discard this sale? Stock will not change.", "Discard",
            onConfirm = { askDiscard = false; vm.discard() }, onDismiss = { askDiscard = false })
    }
    if (askLogout) {
        AlertDialog(
            onDismissRequest = { askLogout = false },
            title = { Text("Discard sale") },
            text = { Text("Discard this sale? Stock will not change.") },
            confirmButton = { TextButton(onClick = { askLogout = false; vm.discard(); onLogout() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { askLogout = false }) { Text("Cancel") } },
        )
    }
}
