/*
 * Wraps a printer connection so that a failed open, or a write that failed before sending any
 * byte, is retried once on the other channel. The wrapper's ble, canSwitch and connection fields
 * are shared by its open and write paths, and onSuccess reports the channel used after each good
 * write. writeBleBlocks splits one message into ATT-sized chunks.
 */
package br.com.elvilia.app

/**
 * Abre a impressora com fallback de canal. Se a abertura falhar, tenta uma vez o outro canal;
 * uma escrita que falhe sem ter transmitido nenhum byte também pode trocar de canal. Depois de
 * uma escrita bem-sucedida a troca volta a ser permitida conforme o modo dual.
 */
internal fun openPrinter(
    preferBle: Boolean,
    dual: Boolean,
    open: (Boolean) -> PrintConnection,
    onSuccess: (Boolean) -> Unit,
): PrintConnection = object : PrintConnection {
    private var ble = preferBle
    private var canSwitch = dual
    // ble and canSwitch must stay declared above this property, because its initializer can call
    // switchChannel, which reads them.
    private var connection = try {
        open(preferBle)
    } catch (first: Exception) {
        switchChannel(first)
    }

    private fun switchChannel(first: Exception): PrintConnection {
        // Security and interrupt errors never switch channel; canSwitch is cleared before the
        // second open, so only one switch happens until a write succeeds.
        if (!canSwitch || first is SecurityException || first is InterruptedException) throw first
        canSwitch = false
        ble = !ble
        return try {
            open(ble)
        } catch (error: Exception) {
            // When the first failure was BlePrinterNotRecognized, that error is reported instead
            // of the second channel's, unless the second is a security or interrupt error.
            if (first is BlePrinterNotRecognized &&
                error !is SecurityException && error !is InterruptedException
            ) {
                throw first
            }
            throw error
        }
    }

    override val available: Boolean
        get() = connection.available

    override fun write(bytes: ByteArray) {
        try {
            connection.write(bytes)
        } catch (started: WriteNotStarted) {
            // The old connection is closed with its errors ignored, and the write is retried once
            // on the new channel; a failure there propagates.
            if (!canSwitch) throw started
            runCatching { connection.close() }
            connection = switchChannel(started)
            connection.write(bytes)
        }
        // Switching is allowed again only if dual is set.
        canSwitch = dual
        onSuccess(ble)
    }

    override fun close() {
        connection.close()
    }
}

/**
 * Envia a mensagem integral em blocos compatíveis com a MTU menos o cabeçalho ATT, limitados a
 * 512 bytes. Com a MTU mínima de 23, esses blocos têm 20 bytes.
 */
internal fun writeBleBlocks(
    bytes: ByteArray,
    mtu: Int,
    write: (ByteArray) -> Unit,
) {
    require(mtu >= 23)
    // Example: mtu 185 gives chunk 182, so 400 bytes go out as 182, 182 and 36; an empty array
    // calls write zero times.
    val chunk = minOf(mtu - 3, 512)
    var offset = 0
    while (offset < bytes.size) {
        val end = minOf(offset + chunk, bytes.size)
        write(bytes.copyOfRange(offset, end))
        offset = end
    }
}
