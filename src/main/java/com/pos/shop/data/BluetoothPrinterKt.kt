@file:JvmName("BluetoothPrinterKt")

package com.pos.shop.data

import java.util.UUID

/**
 * The standard Serial Port Profile service UUID that SPP thermal printers advertise.
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
