/*
 * Shows a finished sale's receipt and lets the cashier print it to a Bluetooth printer, share it
 * as a text file or start a new sale. Session and printer settings come from LocalGraph as
 * lifecycle-aware state. The plain-text receipt is built once and reused for sharing, while
 * ESC/POS bytes are built only when a print starts. Both manual and automatic printing check the
 * Bluetooth connect permission first and then call doPrint, directly or through the permission
 * callback. The printing flag disables every button while a send is in flight, and the outcome is
 * shown as a message or an error.
 */
package com.pos.shop.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pos.shop.data.BluetoothPrinter
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.PrintResult
import com.pos.shop.data.buildEscPosReceipt
import com.pos.shop.data.buildReceiptText
import com.pos.shop.data.formatMoney
import com.pos.shop.data.formatTimestamp
import com.pos.shop.data.orderLineAmountText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BillScreen(
    order: OrderDetail,
    onNewSale: () -> Unit,
    onPrinterSettings: () -> Unit,
) {
    val graph = LocalGraph.current
    val session by graph.session.state.collectAsStateWithLifecycle()
    val printerState by graph.printer.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Recomputed only when the order, currency or timezone changes. The shop name is not a key
    // because the text receipt is built without it.
    val receipt = remember(order, session.currency, session.timezone) {
        buildReceiptText(order, session.currency, session.timezone)
    }
    var printMessage by remember { mutableStateOf<String?>(null) }
    var printError by remember { mutableStateOf<String?>(null) }
    var printing by remember { mutableStateOf(false) }

    // Callers handle the permission check before calling this. A blank address does not start a
    // print: it sets an error and opens printer settings. Otherwise the old message and error are
    // cleared, so only the latest outcome shows.
    fun doPrint() {
        val address = printerState.address
        if (address.isBlank()) {
            printError = "Set up a Bluetooth printer first."
            onPrinterSettings()
            return
        }
        printing = true
        printError = null
        printMessage = null
        scope.launch {
            // Session and printer values are read when the coroutine runs, so the current paper
            // width and shop name are used, not the ones at composition time.
            val escpos = buildEscPosReceipt(
                order = order,
                shopDisplayName = session.shopDisplayName,
                currency = session.currency,
                timezone = session.timezone,
                paperWidthChars = printerState.paperWidthChars,
            )
            // The Bluetooth send runs on the IO dispatcher so it does not block the UI thread. The
            // result is handled back in the composition's scope, where setting state is allowed.
            val result = withContext(Dispatchers.IO) {
                BluetoothPrinter.print(ctx, address, escpos)
            }
            when (result) {
                is PrintResult.Ok -> printMessage = "Sent to printer"
                is PrintResult.Err -> printError = result.message
            }
            // Reset after both outcomes, which re-enables the buttons.
            printing = false
        }
    }

    // A denial shows an error and does not print. A grant goes straight to doPrint, which checks
    // the address itself.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) doPrint() else printError = "Bluetooth permission is required to print."
    }

    // Auto-print happens at most once per order.
    var autoPrintDone by remember(order.id) { mutableStateOf(false) }
    // Re-runs when the order, the auto-print switch or the address changes. autoPrintDone is
    // remembered per order id, so a later settings change does not print the same order again.
    LaunchedEffect(order.id, printerState.autoPrint, printerState.address) {
        if (!autoPrintDone && printerState.autoPrint && printerState.isConfigured) {
            // Set before the permission request, so a denied request or a re-run of the effect
            // does not trigger another automatic attempt for this order.
            autoPrintDone = true
            // When BluetoothPrinter reports the connect permission is needed and it is not
            // granted, printing waits for the launcher callback instead of starting here.
            if (BluetoothPrinter.needsConnectPermission() &&
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.BLUETOOTH_CONNECT,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                doPrint()
            }
        }
    }

    // Manual path with the same permission check as auto-print but no once-only flag, so each tap
    // can print again.
    fun printNow() {
        if (BluetoothPrinter.needsConnectPermission() &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            doPrint()
        }
    }

    fun shareBill() {
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                // One file per order id under cache/exports. Sharing the same order again
                // overwrites it.
                val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
                File(dir, "bill-${order.id}.txt").apply { writeText(receipt) }
            }
            // The authority must match a FileProvider declared as "<package>.files" whose paths
            // cover the exports folder; otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Sale receipt #${order.id}")
                        // The receipt goes both as inline text and as a file stream, so the
                        // receiving app can use either.
                        putExtra(Intent.EXTRA_TEXT, receipt)
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the chosen app read the content URI without a storage permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Share bill",
                )
            )
        }
    }

    PosScaffold(
        title = "Sale receipt",
        subtitle = session.displayName,
        onBack = onNewSale,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // weight(1f) gives the scrollable receipt the leftover height, so the button column
            // stays visible at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Sale receipt", style = MaterialTheme.typography.headlineSmall)
                if (session.shopDisplayName.isNotBlank()) {
                    Text(session.shopDisplayName, style = MaterialTheme.typography.titleMedium)
                }
                Text("Order #${order.id}")
                Text("Seller: ${order.sellerName}")
                Text(formatTimestamp(order.createdAt, session.timezone))
                order.lines.forEach { line ->
                    HorizontalDivider()
                    Text(line.name, style = MaterialTheme.typography.titleMedium)
                    Text(line.barcode)
                    // The amount wording depends on the sale type, using either the quantity or
                    // the weight in grams.
                    Text(
                        orderLineAmountText(
                            line.saleType,
                            line.quantity,
                            line.weightGrams,
                            line.sellingPrice,
                            session.currency,
                        )
                    )
                    Text("Line ${formatMoney(line.lineTotal, session.currency)}")
                }
                HorizontalDivider()
                Text(
                    "Total ${formatMoney(order.total, session.currency)}",
                    style = MaterialTheme.typography.headlineSmall,
                )
                ErrorText(printError)
                printMessage?.let { Text(it) }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // printing is checked first, so "Printing…" wins even when a printer is
                // configured. An unconfigured printer still gets an enabled button that goes
                // through printNow.
                LargeButton(
                    label = when {
                        printing -> "Printing…"
                        printerState.isConfigured -> "Print receipt"
                        else -> "Print (set up printer)"
                    },
                    onClick = { printNow() },
                    enabled = !printing,
                )
                LargeButton(label = "Printer settings", onClick = onPrinterSettings, enabled = !printing)
                LargeButton(label = "Share bill", onClick = { shareBill() }, enabled = !printing)
                // Same callback as the back arrow, so both leave this receipt.
                LargeButton(label = "New sale", onClick = onNewSale, enabled = !printing)
            }
        }
    }
}
