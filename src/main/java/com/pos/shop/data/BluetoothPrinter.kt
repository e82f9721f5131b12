package com.pos.shop.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.UUID

/**
 * The standard Serial Port Profile service UUID that SPP thermal printers advertise.
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Sends an ESC/POS byte payload straight to a bonded (paired) Bluetooth classic
 * Serial-Port-Profile thermal printer. Only paired devices are offered.
 */
object BluetoothPrinter {

    fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Bonded devices, sorted by name. Returns an empty list if Bluetooth is
     * unavailable, off, or permission was denied.
     */
    @SuppressLint("MissingPermission")
    fun bondedPrinters(context: Context): List<BondedPrinter> {
        val adapter = adapter(context) ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return try {
            // Devices with a blank name fall back to their address, so the sort key and the shown
            // label are never empty.
            adapter.bondedDevices.orEmpty()
                .map { device ->
                    BondedPrinter(
                        name = device.name?.takeIf { it.isNotBlank() } ?: device.address,
                        address = device.address,
                    )
                }
                .sortedBy { it.name.lowercase() }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Opens the Bluetooth printer at [address] and writes [payload]
     * (raw ESC/POS) to it. Every failure is mapped to a friendly [PrintResult.Err].
     */
    @SuppressLint("MissingPermission")
    fun print(context: Context, address: String, payload: ByteArray): PrintResult {
        // A blank address means no printer was ever chosen, so this is checked before touching
        // Bluetooth.
        if (address.isBlank()) {
            return PrintResult.Err("Choose a Bluetooth printer in Printer settings.")
        }
        val adapter = adapter(context) ?: return PrintResult.Err("This phone has no Bluetooth.")
        if (!adapter.isEnabled) {
            return PrintResult.Err("Turn on Bluetooth, then try again.")
        }
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            return PrintResult.Err("Printer address is invalid. Pair it again.")
        }

        var socket: BluetoothSocket? = null
        return try {
            // Active discovery slows RFCOMM connects and can make them fail, so it is cancelled
            // before connecting.
            adapter.cancelDiscovery()
            socket = connectWithFallback(device)
            // use closes only the stream; the socket itself is closed in finally even when
            // connecting or writing throws.
            socket.outputStream.use { out ->
                out.write(payload)
                out.flush()
            }
            PrintResult.Ok
        } catch (_: SecurityException) {
            PrintResult.Err("Bluetooth permission is required to print.")
        } catch (_: IOException) {
            // This branch must come before the general Exception catch, or connect and write
            // failures would lose their specific message.
            PrintResult.Err("Could not reach the printer. Is it on and in range?")
        } catch (e: Exception) {
            PrintResult.Err(e.message ?: "Print failed")
        } finally {
            // Closing can throw on a half-open socket; that is swallowed so it never replaces the
            // result already chosen.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Connects to the printer's SPP service. Tries the standard SPP connect
     * first and falls back to RFCOMM channel 1. A primary socket whose connect
     * failed is closed before the fallback is tried.
     */
    private fun connectWithFallback(device: BluetoothDevice): BluetoothSocket {
        var primary: BluetoothSocket? = null
        try {
            primary = device.createRfcommSocketToServiceRecord(SPP_UUID)
            primary.connect()
            return primary
        } catch (_: IOException) {
            // Standard SPP failed — the primary socket is unusable; close it and
            // try channel 1 below.
            try { primary?.close() } catch (_: Exception) {}
        } catch (_: Exception) {
            // Could not even create the standard socket; try channel 1.
        }
        // If channel 1 also fails to connect, its socket is closed and the IOException propagates
        // to print, which reports the printer as unreachable.
        return fallbackSocket(device).apply {
            try { connect() } catch (e: Exception) { try { close() } catch (_: Exception) {}; throw e }
        }
    }

    /**
     * Creates the RFCOMM channel-1 socket. Uses the hidden
     * `createRfcommSocket(1)` and falls back to the serial-port service
     * record if the hidden API is unavailable.
     */
    @SuppressLint("MissingPermission")
    private fun fallbackSocket(device: BluetoothDevice): BluetoothSocket {
        return try {
            val method = device.javaClass.getMethod(
                "createRfcommSocket",
                Int::class.javaPrimitiveType,
            )
            // Channel 1 is a direct RFCOMM connect that skips the SDP lookup; the reflective call
            // may be unavailable on some builds.
            method.invoke(device, 1) as BluetoothSocket
        } catch (_: Exception) {
            // This repeats the standard SPP socket, so on that path the fallback connect is
            // effectively a second attempt.
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        }
    }

    /** Whether the runtime BLUETOOTH_CONNECT permission is needed on this SDK. */
    fun needsConnectPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}
