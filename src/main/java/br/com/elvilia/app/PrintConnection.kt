/*
 * A writable, closeable link to a printer that reports itself available by default.
 */
package br.com.elvilia.app

import java.io.Closeable

interface PrintConnection : Closeable {
    val available: Boolean
        get() = true

    fun write(bytes: ByteArray)
}
