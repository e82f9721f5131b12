/*
 * Renders the order list with its date-range and seller filters, and the single-order detail view
 * with receipt printing. OrdersScreen builds an OrdersViewModel from the shared graph and reads
 * its preset, custom dates, seller and orders. The filter callbacks write into that view model and
 * decide when a refresh runs. OrderDetailScreen loads one order through its own view model and
 * prints it. Printing checks the printer address and Bluetooth permission, builds the ESC/POS
 * bytes, then sends them on the IO dispatcher.
 */
package com.pos.shop.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.data.BluetoothPrinter
import com.pos.shop.data.DatePreset
import com.pos.shop.data.PrintResult
import com.pos.shop.data.Seller
import com.pos.shop.data.buildEscPosReceipt
import com.pos.shop.data.formatMoney
import com.pos.shop.data.formatTimestamp
import com.pos.shop.data.orderLineAmountText
import com.pos.shop.data.rangeFor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(
    displayName: String?,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // The graph supplies the repository, session, and printer shared by both screens. The view
    // model factory only runs when no instance exists yet for this owner.
    val graph = LocalGraph.current
    val vm: OrdersViewModel = viewModel {
        OrdersViewModel(graph.repository, graph.session)
    }
    val session by graph.session.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Sellers load once per composition entry, while orders reload on every resume below.
    LaunchedEffect(Unit) { vm.loadSellers() }
    // repeatOnLifecycle restarts the block each time the screen reaches RESUMED and cancels it
    // when the screen leaves. Returning from the detail screen or the background therefore
    // re-fetches orders.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.refresh()
        }
    }

    // The range is recomputed on every recomposition from the preset and the session timezone. The
    // From/To labels therefore follow edits to the custom dates before Apply is pressed.
    val range = rangeFor(vm.preset, session.timezone, vm.customFrom, vm.customTo)
    PosScaffold(title = "Orders", subtitle = displayName, onBack = onBack) { padding ->
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            Column(Modifier.fillMaxSize()) {
                // Only the seller change and Apply trigger a refresh. Editing custom From/To just
                // stores the date, and preset changes go through selectPreset.
                ReportFilters(
                    preset = vm.preset,
                    from = range.first,
                    to = range.second,
                    sellers = vm.sellers,
                    sellerId = vm.sellerId,
                    onPreset = { vm.selectPreset(it) },
                    onFrom = { vm.customFrom = it },
                    onTo = { vm.customTo = it },
                    onSeller = {
                        vm.sellerId = it
                        vm.refresh()
                    },
                    onApplyCustom = { vm.refresh() },
                )
                ErrorText(vm.error)
                // The empty message appears only when no refresh is running and no error is shown.
                // This stops it flashing during a load or stacking under an error.
                if (!vm.refreshing && vm.orders.isEmpty() && vm.error == null) {
                    EmptyText("No orders in this date range.")
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by order id so they keep their identity across refreshes.
                    // LazyColumn requires each key to be unique within the list.
                    items(vm.orders, key = { it.id }) { order ->
                        OrderSummaryRow(order, onOpen, session)
                    }
                }
            }
        }
    }
}

/**
 * The filter controls hold no data themselves: every value comes in as a parameter and every
 * change goes out through a callback.
 */
@Composable
fun ReportFilters(
    preset: DatePreset,
    from: LocalDate,
    to: LocalDate,
    sellers: List<Seller>,
    sellerId: Long?,
    onPreset: (DatePreset) -> Unit,
    onFrom: (LocalDate) -> Unit,
    onTo: (LocalDate) -> Unit,
    onSeller: (Long?) -> Unit,
    onApplyCustom: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(preset == DatePreset.Today, { onPreset(DatePreset.Today) }, { Text("Today") })
            FilterChip(preset == DatePreset.Week, { onPreset(DatePreset.Week) }, { Text("7 days") })
            FilterChip(preset == DatePreset.Month, { onPreset(DatePreset.Month) }, { Text("30 days") })
            FilterChip(preset == DatePreset.Custom, { onPreset(DatePreset.Custom) }, { Text("Custom") })
        }
        // The picker flags are remembered inside the Custom branch. Switching to another preset
        // drops them, so an open dialog closes and starts closed next time.
        if (preset == DatePreset.Custom) {
            var pickingFrom by remember { mutableStateOf(false) }
            var pickingTo by remember { mutableStateOf(false) }
            TextButton(onClick = { pickingFrom = true }) { Text("From $from") }
            TextButton(onClick = { pickingTo = true }) { Text("To $to") }
            LargeButton("Apply dates", onClick = onApplyCustom)
            if (pickingFrom) {
                // Picking a date updates the value and closes the dialog, but the list reloads
                // only when Apply dates is pressed.
                DateDialog(from, { pickingFrom = false }, { onFrom(it); pickingFrom = false })
            }
            if (pickingTo) {
                DateDialog(to, { pickingTo = false }, { onTo(it); pickingTo = false })
            }
        } else {
            Text("$from to $to")
        }
        SellerMenu(sellers, sellerId, onSeller)
    }
}

/**
 * Shows a Material date picker seeded with a LocalDate and returns the chosen day.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateDialog(current: LocalDate, onCancel: () -> Unit, onPicked: (LocalDate) -> Unit) {
    // DatePicker state works in UTC epoch millis. Converting at UTC start of day here, and back
    // through UTC on confirm, keeps the same calendar day whatever the device zone is. Using a
    // local zone with a positive offset would shift the day back by one.
    val state = rememberDatePickerState(initialSelectedDateMillis = current.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { millis ->
                    onPicked(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                }
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    ) {
        DatePicker(state = state)
    }
}

/**
 * Shows a read-only dropdown for choosing a seller or all sellers, reporting null for all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SellerMenu(
    sellers: List<Seller>,
    selectedSellerId: Long?,
    onSelect: (Long?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // When no seller is chosen (null), or the id is not in the list, nothing is selected and the
    // label falls back to "All sellers".
    val selected = sellers.firstOrNull { it.id == selectedSellerId }
    // Inactive sellers keep their name with " (disabled)" appended, both here and in the menu
    // items.
    val label = selected?.let { it.displayName + if (it.active) "" else " (disabled)" } ?: "All sellers"
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The text field is read-only and only anchors the menu. PrimaryNotEditable makes a tap on
        // it open the menu.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            readOnly = true,
            label = { Text("Seller") },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("All sellers") }, onClick = { expanded = false; onSelect(null) })
            sellers.forEach { seller ->
                DropdownMenuItem(
                    text = { Text(seller.displayName + if (seller.active) "" else " (disabled)") },
                    onClick = { expanded = false; onSelect(seller.id) },
                )
            }
        }
    }
}

/**
 * Shows one order's lines and totals and prints it as a receipt over Bluetooth.
 */
@Composable
fun OrderDetailScreen(
    orderId: Long,
    displayName: String?,
    onBack: () -> Unit,
) {
    val graph = LocalGraph.current
    // The key includes the order id, so opening a different order gets its own view model instead
    // of reusing the previous one's data.
    val vm: OrderDetailViewModel = viewModel(key = "order-$orderId") {
        OrderDetailViewModel(graph.repository, orderId)
    }
    val session by graph.session.state.collectAsStateWithLifecycle()
    val printerState by graph.printer.state.collectAsStateWithLifecycle()
    val order = vm.order
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var printing by remember { mutableStateOf(false) }
    var printError by remember { mutableStateOf<String?>(null) }
    var printOk by remember { mutableStateOf<String?>(null) }
    // A denied permission only shows an error. A grant does not start printing, so the user has to
    // tap Print again.
    val connectPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) printError = "Bluetooth permission is required to print."
    }

    // Each early return leaves the printing flag untouched, so the button stays enabled for
    // another try.
    fun print() {
        val current = order ?: return
        val address = printerState.address
        if (address.isBlank()) {
            printError = "Set up a Bluetooth printer in Printer settings first."
            return
        }
        // Only when needsConnectPermission reports true is the runtime BLUETOOTH_CONNECT grant
        // checked before connecting.
        if (BluetoothPrinter.needsConnectPermission()) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                connectPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                return
            }
        }
        // The flag disables the button until the send completes, which blocks overlapping print
        // jobs. Earlier messages are cleared so only this attempt's outcome shows.
        printing = true
        printError = null
        printOk = null
        scope.launch {
            // The receipt is built in the composition scope from the session's shop name,
            // currency, and timezone, and the printer's characters-per-line width.
            val bytes = buildEscPosReceipt(
                current,
                session.shopDisplayName,
                session.currency,
                session.timezone,
                printerState.paperWidthChars,
            )
            // The Bluetooth send runs on the IO dispatcher so it stays off the main thread. The
            // result comes back to the calling coroutine to update state.
            val result = withContext(Dispatchers.IO) {
                BluetoothPrinter.print(context, address, bytes)
            }
            when (result) {
                is PrintResult.Ok -> printOk = "Sent to printer"
                is PrintResult.Err -> printError = result.message
            }
            // printing is reset whichever PrintResult arrives.
            printing = false
        }
    }

    // While the order is still loading, the title reads just "Order ".
    PosScaffold(title = "Order ${order?.id ?: ""}", subtitle = displayName, onBack = onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ErrorText(vm.error)
            ErrorText(printError)
            printOk?.let { Text(it) }
            order?.let { detail ->
                Text(detail.sellerName, style = MaterialTheme.typography.titleLarge)
                Text(formatTimestamp(detail.createdAt, session.timezone))
                detail.lines.forEach { line ->
                    HorizontalDivider()
                    Text(line.name, style = MaterialTheme.typography.titleMedium)
                    Text(line.barcode)
                    Text(orderLineAmountText(line.saleType, line.quantity, line.weightGrams, line.sellingPrice, session.currency))
                    // The cost line appears only for lines whose costPrice is non-null.
                    line.costPrice?.let { Text("Cost ${formatMoney(it, session.currency)}") }
                    Text("Line ${formatMoney(line.lineTotal, session.currency)}")
                }
                HorizontalDivider()
                Text("Total ${formatMoney(detail.total, session.currency)}", style = MaterialTheme.typography.headlineSmall)
                LargeButton(if (printing) "Printing\u2026" else "Print receipt", onClick = { print() }, enabled = !printing)
            }
        }
    }
}
