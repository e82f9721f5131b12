/*
 * Two Compose screens for a shop's product catalogue, a searchable list and a create/edit form,
 * plus a wrapping chip row used by the form. Both screens take shared objects from LocalGraph,
 * build their view model through a factory lambda, and read the session state for plan limits and
 * currency. The list reloads whenever it resumes and whenever the repository's catalog version,
 * the session state or the sync manager's last-applied time moves on. A scanned barcode is routed
 * to a lookup that can open a product. The form receives the barcode left in graph.pendingBarcode,
 * writes every field edit straight into view-model properties, and navigates back once the view
 * model reports done.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Lists the catalogue with search, pull-to-refresh and scanning. onOpen takes a nullable barcode
 * because rows pass item.barcode to it, and vm.lookup also receives it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductListScreen(
    displayName: String?,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onOpen: (String?) -> Unit,
) {
    val graph = LocalGraph.current
    // The factory lambda runs only when no ProductListViewModel exists yet for this owner, so
    // graph.repository is bound once and later recompositions reuse the same instance.
    val vm: ProductListViewModel = viewModel { ProductListViewModel(graph.repository) }
    // Delegated state, so the title and the rows recompose whenever the session changes;
    // collection pauses while the lifecycle is below STARTED.
    val session by graph.session.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val focusManager = LocalFocusManager.current

    LaunchedEffect(lifecycle) {
        // The list reloads on every resume, so changes made while the screen was paused show on
        // return; the drop(1) calls below keep the flows' current values from reloading it a
        // second time.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle cancels this whole block on pause, so the three collectors below
            // are torn down and started again with each resume instead of piling up.
            vm.refresh()
            launch {
                // distinctUntilChanged runs before drop(1), so the value current at resume is
                // skipped and repeats are ignored. For emissions 3, 3, 4, only 4 calls
                // onCatalogChanged.
                graph.repository.catalogVersion.distinctUntilChanged().drop(1).collect { vm.onCatalogChanged() }
            }
            launch {
                // The session value current at resume is skipped, and only later session emissions
                // call onSessionChanged.
                graph.session.state
                    .drop(1)
                    .collect { vm.onSessionChanged() }
            }
            launch {
                // Only applies of remote changes that happen after resume reach onRemoteApplied.
                // The value seen at subscription is dropped.
                graph.syncManager.lastAppliedAt
                    .drop(1)
                    .collect { vm.onRemoteApplied() }
            }
        }
    }
    // Each code that BarcodeEffect delivers goes to vm.lookup together with onOpen, so the view
    // model decides whether to navigate.
    BarcodeEffect { vm.lookup(it, onOpen) }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { IconButton(onBack) { BackIcon() } },
                title = {
                    Column {
                        Text("Products")
                        // With planName "Free", productCount 12 and maxProducts 50, this reads
                        // "Free · 12/50 products". A null maxProducts shows "12/∞".
                        Text(
                            "${session.planName} · ${session.productCount}/${
                                session.maxProducts?.toString() ?: "∞"
                            } products",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // isNullOrBlank hides the line for a null, empty or whitespace-only name.
                        if (!displayName.isNullOrBlank()) {
                            Text(
                                displayName,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onScan,
                icon = { CameraIcon(Modifier.size(26.dp)) },
                text = {
                    Text(
                        "Scan to add",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black,
                    )
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            Column(Modifier.fillMaxSize()) {
                // Typing only updates vm.query. In this screen a reload comes from the keyboard's
                // search action, a pull or a resume, and clearing focus first dismisses the
                // keyboard.
                OutlinedTextField(
                    value = vm.query,
                    onValueChange = { vm.query = it },
                    label = {
                        Text(
                            "Search by name or barcode",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            focusManager.clearFocus()
                            vm.refresh()
                        },
                    ),
                    singleLine = true,
                )
                // ErrorText is handed vm.error even when it is null.
                ErrorText(vm.error)
                // The empty hint needs all three conditions, so it stays hidden while a load is
                // running or when an error explains the empty list.
                if (!vm.loading && vm.products.isEmpty() && vm.error == null) {
                    EmptyText("No products yet. Scan a barcode to add one.")
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's identity across reloads. Ids must be unique
                    // within vm.products, because LazyColumn rejects duplicate keys.
                    items(vm.products, key = { it.id }) { item ->
                        ProductRow(item, { onOpen(item.barcode) }, session)
                    }
                }
            }
        }
    }
}

/**
 * Creates or edits one product. The view model decides which case applies, and the title switches
 * on vm.productId.
 */
@Composable
fun ProductFormScreen(displayName: String?, onBack: () -> Unit, onScan: () -> Unit) {
    val graph = LocalGraph.current
    val session by graph.session.state.collectAsStateWithLifecycle()
    // Because the pending value is cleared inside the factory, it is read only when the view model
    // is first created. A null value is passed through unchanged.
    val vm: ProductFormViewModel = viewModel {
        // The barcode handed over by the scanner is consumed once.
        val code = graph.pendingBarcode
        graph.pendingBarcode = null
        ProductFormViewModel(graph.repository, code)
    }
    // Held with remember, so an open delete dialog is not restored after the activity is
    // recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    // Keyed on vm.done, the effect restarts each time the flag changes and calls onBack only when
    // it has become true.
    LaunchedEffect(vm.done) { if (vm.done) onBack() }
    // On this screen, scanned codes go to vm.load rather than the list's lookup.
    BarcodeEffect(vm::load)

    PosScaffold(
        title = if (vm.productId == null) "New product" else "Edit product",
        subtitle = displayName,
        onBack = onBack,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every action button is disabled while vm.saving is true, so no second scan, save or
            // delete can start mid-save.
            LargeButton("Scan barcode", onScan, enabled = !vm.saving)
            OutlinedTextField(
                value = vm.barcode,
                onValueChange = { vm.barcode = it },
                label = { Text("Barcode", style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = vm.name,
                onValueChange = { vm.name = it },
                label = { Text("Name", style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Text("Sold by")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching sale type clears the stock, because unit stock and kg stock use
                // different formats. Tapping the chip that is already selected keeps the entered
                // stock.
                FilterChip(
                    selected = vm.saleType == "UNIT",
                    onClick = { if (vm.saleType != "UNIT") { vm.saleType = "UNIT"; vm.stock = "" } },
                    label = { Text("Unit", style = MaterialTheme.typography.labelLarge) },
                )
                FilterChip(
                    selected = vm.saleType == "WEIGHT",
                    onClick = { if (vm.saleType != "WEIGHT") { vm.saleType = "WEIGHT"; vm.stock = "" } },
                    label = { Text("Weight", style = MaterialTheme.typography.labelLarge) },
                )
            }
            // For WEIGHT with currency "EUR", the labels read "Cost EUR / kg" and "Price EUR /
            // kg".
            val perKg = if (vm.saleType == "WEIGHT") " / kg" else ""
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = vm.costPrice,
                    onValueChange = { vm.costPrice = it },
                    label = { Text("Cost ${session.currency}$perKg") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = vm.sellingPrice,
                    onValueChange = { vm.sellingPrice = it },
                    label = { Text("Price ${session.currency}$perKg") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )
            }
            OutlinedTextField(
                value = vm.stock,
                onValueChange = {
                    vm.stock = if (vm.saleType == "WEIGHT") {
                        // Weight stock keeps only digits, '.' and ',', filtered before truncation
                        // to 12 characters. For example, "1,5kg" becomes "1,5".
                        it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(12)
                    } else {
                        // Unit stock keeps digits only, up to 10 characters, so "12a3" becomes
                        // "123" and "-5" becomes "5".
                        it.filter { ch -> ch.isDigit() }.take(10)
                    }
                },
                label = {
                    Text(if (vm.saleType == "WEIGHT") "Stock kg" else "Stock")
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (vm.saleType == "WEIGHT") {
                        KeyboardType.Decimal
                    } else {
                        KeyboardType.Number
                    },
                ),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = vm.category,
                onValueChange = { vm.category = it },
                label = { Text("Category", style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Suggestion chips appear only when the view model has categories. Tapping one
            // replaces the typed text with that option.
            if (vm.categories.isNotEmpty()) {
                FlowRowChips(vm.categories, vm.category) { vm.category = it }
            }
            OutlinedTextField(
                value = vm.brand,
                onValueChange = { vm.brand = it },
                label = { Text("Brand", style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            if (vm.brands.isNotEmpty()) {
                // Same chip behaviour as for categories, driven by vm.brands and writing vm.brand.
                FlowRowChips(vm.brands, vm.brand) { vm.brand = it }
            }
            OutlinedTextField(
                value = vm.notes,
                onValueChange = { vm.notes = it },
                label = { Text("Notes", style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
            )
            ErrorText(vm.error)
            // Shown while vm.loading is true, the state in which this screen labels the work a
            // barcode lookup.
            if (vm.loading) {
                Text("Looking up barcode…")
            }
            Spacer(Modifier.height(4.dp))
            LargeButton(if (vm.saving) "Saving…" else "Save", { vm.save() }, enabled = !vm.saving)
            // Deleting is offered only for an existing product, one that has a productId.
            if (vm.productId != null) {
                LargeButton("Delete", { confirmDelete = true }, enabled = !vm.saving)
            }
        }
    }
    // The dialog sits outside the scaffold. Confirming closes it before vm.delete runs, and
    // dismissing only closes it.
    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete product",
            message = "Delete this product? This is allowed only when it has never been sold.",
            confirmLabel = "Delete",
            onConfirm = {
                confirmDelete = false
                vm.delete()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}

/**
 * Lays chips out in rows that wrap to the next line when full. A chip counts as selected when its
 * text equals selected, ignoring case, so "dairy" marks a "Dairy" chip. Options that differ only
 * in case would all show as selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowChips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            val isSelected = selected.equals(option, ignoreCase = true)
            // onSelect receives the option's exact text, so a tap normalises the field to the
            // suggestion's casing.
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(option) },
                label = { Text(option) },
            )
        }
    }
}
