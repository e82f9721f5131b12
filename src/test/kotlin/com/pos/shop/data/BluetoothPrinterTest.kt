/*
 * Checks the error messages BluetoothPrinter returns and its list of bonded printers, using
 * Robolectric's shadow Bluetooth adapter. Only the INIT command is passed, since each case is
 * expected to fail before any bytes are written.
 */
package com.pos.shop.data

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val bytes = EscPos.INIT

    @Test
    fun eachFailureGetsItsOwnMessage() {
        // The cases run in order: a blank address, Bluetooth off, then a malformed address with
        // Bluetooth on, each with its own message.
        assertEquals(PrintResult.Err("Choose a Bluetooth printer in Printer settings."), BluetoothPrinter.print(app, " ", bytes))
        shadowOf(adapter).setEnabled(false)
        assertEquals(PrintResult.Err("Turn on Bluetooth, then try again."), BluetoothPrinter.print(app, "00:11:22:33:44:55", bytes))
        shadowOf(adapter).setEnabled(true)
        assertEquals(PrintResult.Err("Printer address is invalid. Pair it again."), BluetoothPrinter.print(app, "nope", bytes))
    }

    @Test
    fun pairedPrintersAreListedByNameOnlyWhileBluetoothIsOn() {
        val named = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("zeta") }
        val unnamed = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(adapter).setBondedDevices(setOf(named, unnamed))
        shadowOf(adapter).setEnabled(true)
        // The unnamed device is expected first, labelled with its own address, so "00:…" sorts
        // before "zeta".
        assertEquals(
            listOf(BondedPrinter("00:11:22:33:44:66", "00:11:22:33:44:66"), BondedPrinter("zeta", "00:11:22:33:44:55")),
            BluetoothPrinter.bondedPrinters(app),
        )
        shadowOf(adapter).setEnabled(false)
        assertEquals(emptyList<BondedPrinter>(), BluetoothPrinter.bondedPrinters(app))
    }
}
