/*
 * Chooses the BLE characteristic to print through and opens classic RFCOMM printer connections.
 * chooseBleCharacteristic narrows writable characteristics using sets of known UUIDs, and each
 * filter falls back to its input when nothing matches. classic() wraps an RFCOMM socket in a
 * PrintConnection in which connect and every write are bounded by a 15-second watchdog that closes
 * the socket.
 */
package br.com.elvilia.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 16-bit values expanded onto the Bluetooth base UUID plus two full UUIDs; used only to prefer
 * candidates, never to reject them.
 */
private val knownPrintServices = (
    listOf("ff00", "ae30", "fee7", "ffe0", "18f0").map { "0000$it-0000-1000-8000-00805f9b34fb".uuid() } +
        listOf(
            "49535343-fe7d-4ae5-8fa9-9fafd205e455".uuid(),
            "e7810a71-73ae-499d-8c15-faa9aef0c3f2".uuid(),
        )
    ).toSet()

private val knownPrintCharacteristics =
    listOf("ff02", "ae01", "fec7", "ffe1", "2af1")
        .map { "0000$it-0000-1000-8000-00805f9b34fb".uuid() }.toSet()

private fun String.uuid(): UUID = UUID.fromString(this)

/** Escolhe a característica BLE gravável, preferindo característica e serviço de impressão conhecidos, depois escrita sem resposta e por fim escrita com resposta. */
fun chooseBleCharacteristic(options: List<BleCharacteristic>): Int {
    // 0x0c covers PROPERTY_WRITE_NO_RESPONSE and PROPERTY_WRITE; indices are kept so the result
    // indexes the original list.
    val writable = options.indices.filter { options[it].properties and 0x0c != 0 }
    // Example: writable [1, 4] with only 4 a known characteristic gives [4], which stays [4] even
    // if its service is unknown.
    val preferred = writable.filter { options[it].characteristic in knownPrintCharacteristics }
        .ifEmpty { writable }
        .let { candidates -> candidates.filter { options[it].service in knownPrintServices }.ifEmpty { candidates } }
    // Ties are broken by a single no-response candidate, then a single write candidate; no
    // candidates or a remaining tie throws BlePrinterNotRecognized.
    preferred.singleOrNull()?.let { return it }
    preferred.filter { options[it].properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 }
        .singleOrNull()?.let { return it }
    return preferred.filter { options[it].properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 }
        .singleOrNull() ?: throw BlePrinterNotRecognized()
}

/** Abre uma conexão Bluetooth clássica (SPP) com a impressora. */
@SuppressLint("MissingPermission")
fun classic(device: BluetoothDevice): PrintConnection {
    val socket = device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"),
    )
    // Drops cancelled timers from the queue instead of keeping them until they expire.
    val watchdog = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    // Closing the socket makes a blocked connect or write fail; cancel(false) leaves an already
    // running close alone.
    fun timed(block: () -> Unit) {
        val cancelConnection = watchdog.schedule(
            { runCatching { socket.close() } },
            15,
            TimeUnit.SECONDS,
        )
        try {
            block()
        } finally {
            cancelConnection.cancel(false)
        }
    }
    val connection = object : PrintConnection {
        override val available: Boolean get() = socket.isConnected

        override fun write(bytes: ByteArray) = timed {
            if (!socket.isConnected) throw WriteNotStarted()
            val stream = try { socket.outputStream } catch (error: IOException) {
                throw WriteNotStarted(error)
            }
            stream.write(bytes)
            stream.flush()
        }

        override fun close() {
            // Stops the watchdog thread and discards pending timers.
            watchdog.shutdownNow()
            socket.close()
        }
    }
    try {
        timed { socket.connect() }
    } catch (error: Exception) {
        // Also shuts down the watchdog before the connect error is rethrown.
        runCatching(connection::close)
        throw error
    }
    return connection
}
