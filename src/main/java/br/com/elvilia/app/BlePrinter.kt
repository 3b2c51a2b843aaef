/*
 * Opens a BLE GATT connection to a printer in the constructor and exposes it as a PrintConnection
 * that sends bytes in blocks sized by the negotiated MTU. GATT callbacks, which run on another
 * thread, only push tagged Events into a blocking queue. The constructor and write() block in
 * await until the matching event arrives, so connect, MTU, discovery and each block write happen
 * strictly one after another. A disconnect flag, set by the callback or by close(), ends any wait,
 * and a failed setup closes the GATT before rethrowing.
 */
package br.com.elvilia.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BlePrinter(context: Context, device: BluetoothDevice) : PrintConnection {
    private val gatt: BluetoothGatt
    private val characteristic: BluetoothGattCharacteristic
    /**
     * Filled by the callback thread and drained by the caller; await drops events tagged with
     * another operation.
     */
    private val events = LinkedBlockingQueue<Event>()
    /**
     * Written by the callback thread and close() and read by the writing thread, so it needs to be
     * volatile.
     */
    @Volatile
    private var disconnected = false
    /**
     * Starts at the BLE default ATT MTU and changes only when the MTU request reports success.
     */
    private var mtu = 23
    /**
     * True when the characteristic supports write with response; writes then use the default type
     * instead of no-response.
     */
    private val acknowledged: Boolean

    init {
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Any non-success status counts as a drop, even when newState is connected.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnected = true
                    events.offer(Event("queda", status))
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    events.offer(Event("conectar", status))
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                events.offer(Event("serviços", status))
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                events.offer(Event("mtu", status, mtu))
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                events.offer(Event("escrever", status))
            }
        }
        gatt = requireNotNull(device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE))
        try {
            await("conectar")
            // MTU negotiation is optional: it gets a 3-second wait with allowFailure, and a
            // timeout or failed status keeps 23.
            if (gatt.requestMtu(247)) {
                await("mtu", true, 3)?.let {
                    if (it.status == BluetoothGatt.GATT_SUCCESS) mtu = it.mtu.coerceAtLeast(23)
                }
            }
            check(gatt.discoverServices())
            await("serviços")
            // map keeps this order, so the index returned by chooseBleCharacteristic points back
            // into this list.
            val candidates = gatt.services.flatMap { it.characteristics }
            characteristic = candidates[chooseBleCharacteristic(
                candidates.map {
                    BleCharacteristic(
                        it.service.uuid,
                        it.uuid,
                        it.properties,
                    )
                },
            )]
            acknowledged = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE ==
                BluetoothGattCharacteristic.PROPERTY_WRITE
        } catch (error: Exception) {
            // runCatching keeps a failing close from hiding the original error.
            runCatching { close() }
            throw error
        }
    }

    private data class Event(val operation: String, val status: Int, val mtu: Int = 23)

    /**
     * Polls with the time left until the deadline (timeout 12: after 5 s the next poll waits at
     * most 7 s). Returns null on timeout only if allowFailure. Otherwise a timeout or disconnect
     * throws IOException, and a non-success status throws IllegalStateException.
     */
    private fun await(operation: String, allowFailure: Boolean = false, timeout: Long = 12): Event? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout)
        while (!disconnected) {
            val event = events.poll((deadline - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS)
                ?: if (allowFailure) return null else break
            if (event.operation != operation || disconnected) continue
            check(allowFailure || event.status == BluetoothGatt.GATT_SUCCESS)
            return event
        }
        throw IOException("Impressora BLE desconectada ou sem resposta")
    }

    override fun write(bytes: ByteArray) {
        var started = false
        writeBleBlocks(bytes, mtu) { block ->
            if (disconnected) throw if (started) IOException("Envio BLE interrompido") else WriteNotStarted()
            val type = if (acknowledged) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // From API 33 the call returns a status code; older versions take the value and write
            // type from the characteristic object.
            val accepted = if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(characteristic, block, type) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    characteristic.writeType = type
                    characteristic.value = block
                    gatt.writeCharacteristic(characteristic)
                }
            }
            if (!accepted) throw if (started) IOException("Envio BLE interrompido") else WriteNotStarted()
            started = true
            await("escrever")
            // Writes without response get an extra 25 ms pause after their callback.
            if (!acknowledged) Thread.sleep(25)
            check(!disconnected)
        }
    }

    override val available: Boolean get() = !disconnected

    override fun close() {
        // Set first so any thread blocked in await stops waiting; finally ensures close runs even
        // if disconnect throws.
        disconnected = true
        try {
            gatt.disconnect()
        } finally {
            gatt.close()
        }
    }
}
