/*
 * Compose screen for choosing a paired Bluetooth ESC/POS printer, setting its paper width and
 * auto-print, and sending a test page. Printer and session values come from state flows on
 * LocalGraph, collected with the lifecycle. Each settings change goes through a graph.printer
 * method, and the screen redraws when that flow emits. The device list, status texts and busy flag
 * are local remembered state. Bluetooth actions pass through ensureBluetooth, which runs them at
 * once when no runtime permission is needed or it is already held, and otherwise asks for it.
 */
package com.pos.shop.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pos.shop.data.BluetoothPrinter
import com.pos.shop.data.BondedPrinter
import com.pos.shop.data.PrintResult
import com.pos.shop.data.buildEscPosTestPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PrinterSettingsScreen(
    displayName: String?,
    onBack: () -> Unit,
) {
    val graph = LocalGraph.current
    val session by graph.session.state.collectAsStateWithLifecycle()
    val printer by graph.printer.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list stays empty until a refresh or a permission grant fills it, and it is not saved
    // anywhere else, so leaving the composition clears it.
    var devices by remember { mutableStateOf<List<BondedPrinter>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // True only while a test print coroutine runs. It disables the refresh, test print and clear
    // buttons so a second print cannot start over the first.
    var busy by remember { mutableStateOf(false) }

    // This one callback serves both buttons. A grant always reloads the device list, and the
    // action handed to ensureBluetooth does not run in that pass, so a grant made from Test print
    // still needs a second tap.
    val connectPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            devices = BluetoothPrinter.bondedPrinters(context)
            error = if (devices.isEmpty()) {
                "No paired printers found. Pair your ESC/POS printer in Android Bluetooth settings, then refresh."
            } else {
                null
            }
        } else {
            error = "Bluetooth permission is required to list and use the printer."
        }
    }

    // Runs then synchronously on the caller's thread when no permission is needed or it is already
    // granted. Otherwise it only launches the request, and the result arrives later in the
    // callback above.
    fun ensureBluetooth(then: () -> Unit) {
        if (!BluetoothPrinter.needsConnectPermission()) {
            then()
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            then()
        } else {
            connectPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    PosScaffold(
        title = "Printer",
        subtitle = displayName,
        onBack = onBack,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Use a paired Bluetooth ESC/POS thermal printer (58mm or 80mm). " +
                    "Pair it in the phone’s Bluetooth settings first.",
            )

            // A blank device name falls back to the address, so a nameless printer still shows
            // something.
            Text(
                text = if (printer.isConfigured) {
                    "Selected: ${printer.name.ifBlank { printer.address }}"
                } else {
                    "No printer selected"
                },
            )

            LargeButton(
                label = "Refresh paired devices",
                onClick = {
                    ensureBluetooth {
                        devices = BluetoothPrinter.bondedPrinters(context)
                        error = if (devices.isEmpty()) {
                            "No paired printers found. Pair your ESC/POS printer in Android Bluetooth settings, then refresh."
                        } else {
                            null
                        }
                    }
                },
                enabled = !busy,
            )

            // Each tap saves that device as the printer. The Selected label below moves once the
            // printer flow reflects the new address.
            devices.forEach { device ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Clears any old error because a successful choice replaces whatever
                            // problem was shown before.
                            graph.printer.savePrinter(device.address, device.name)
                            message = "Printer saved: ${device.name}"
                            error = null
                        }
                        .padding(vertical = 10.dp),
                ) {
                    Text(device.name)
                    Text(
                        text = device.address,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Devices are matched by address, not name, so two printers with the same name
                    // are still told apart.
                    if (device.address == printer.address) {
                        Text("Selected", style = MaterialTheme.typography.labelLarge)
                    }
                }
                HorizontalDivider()
            }

            Text("Paper width")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips test ranges while the clicks store exact values of 32 or 48. A stored
                // width of 48 lights the 80mm chip, 32 or less lights 58mm, and a value from 33 to
                // 39 lights neither.
                FilterChip(
                    selected = printer.paperWidthChars <= 32,
                    onClick = { graph.printer.setPaperWidth(32) },
                    label = { Text("58mm") },
                )
                FilterChip(
                    selected = printer.paperWidthChars >= 40,
                    onClick = { graph.printer.setPaperWidth(48) },
                    label = { Text("80mm") },
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Auto-print after checkout")
                Switch(
                    checked = printer.autoPrint,
                    onCheckedChange = { graph.printer.setAutoPrint(it) },
                )
            }

            LargeButton(
                label = if (busy) "Printing…" else "Test print",
                onClick = {
                    ensureBluetooth {
                        // The address is read when the button is clicked, so the coroutine prints
                        // to the printer selected at that moment.
                        val address = printer.address
                        // This return leaves only the ensureBluetooth lambda. busy is still false,
                        // so the buttons stay enabled.
                        if (address.isBlank()) {
                            error = "Select a paired printer first."
                            return@ensureBluetooth
                        }
                        // Both texts are cleared before the print so only the outcome of this
                        // attempt is shown afterwards.
                        busy = true
                        error = null
                        message = null
                        scope.launch {
                            // Paper width is read from the current printer state when the
                            // coroutine runs, which is right after the click.
                            val bytes = buildEscPosTestPage(
                                shopDisplayName = session.shopDisplayName,
                                paperWidthChars = printer.paperWidthChars,
                            )
                            // The Bluetooth send runs on the IO dispatcher to keep it off the main
                            // thread. The state writes after it run back on the scope's
                            // main-thread context.
                            val result = withContext(Dispatchers.IO) {
                                BluetoothPrinter.print(context, address, bytes)
                            }
                            when (result) {
                                is PrintResult.Ok -> message = "Test page sent."
                                is PrintResult.Err -> error = result.message
                            }
                            // Reached after either Ok or Err, which enables the buttons again.
                            busy = false
                        }
                    }
                },
                enabled = !busy && printer.isConfigured,
            )

            if (printer.isConfigured) {
                // Shown only while a printer is configured. Clearing leaves any current error text
                // in place.
                LargeButton(
                    label = "Clear printer",
                    onClick = {
                        graph.printer.clearPrinter()
                        message = "Printer cleared"
                    },
                    enabled = !busy,
                )
            }

            ErrorText(error)
            message?.let { Text(it) }

            // API level 31 (Android 12) and above need the runtime BLUETOOTH_CONNECT grant that
            // ensureBluetooth asks for, so the hint appears only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Text(
                    "Android 12+ needs Nearby devices / Bluetooth permission once.",
                )
            }
        }
    }
}
