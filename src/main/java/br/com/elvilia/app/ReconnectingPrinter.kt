/*
 * Opens a PrintConnection on demand and drops it after any failure. prepare must run before print,
 * or checkNotNull throws.
 */
package br.com.elvilia.app

import java.io.Closeable

internal class ReconnectingPrinter(private val open: () -> PrintConnection) : Closeable {
    private var connection: PrintConnection? = null

    fun prepare() {
        // An unavailable connection is closed so the next line opens a fresh one.
        if (connection?.available == false) close()
        if (connection == null) connection = open()
    }

    fun print(bytes: ByteArray) {
        val current = checkNotNull(connection)
        try {
            current.write(bytes)
        } catch (error: Exception) {
            // A failed write discards the connection before the error is rethrown.
            close()
            throw error
        }
    }

    override fun close() {
        val current = connection
        connection = null
        // The field is cleared first, and errors while closing are ignored.
        runCatching { current?.close() }
    }
}
