/*
 * Keeps one Entry per printer address. Each Entry owns a ReconnectingPrinter that opens its link
 * lazily through the shared open function.
 */
package br.com.elvilia.app

internal class PrinterConnections(
    private val open: (String, Boolean, (Boolean) -> Unit) -> PrintConnection,
) {
    class Entry internal constructor(
        address: String,
        preferBle: Boolean,
        open: (String, Boolean, (Boolean) -> Unit) -> PrintConnection,
    ) {
        var preferBle: Boolean = preferBle
        var channel: Boolean? = null
            private set
        /**
         * preferBle is read when a connection opens, so a later forAddress change takes effect on
         * the next reconnect; the callback updates channel.
         */
        val printer = ReconnectingPrinter { open(address, this.preferBle) { channel = it } }
    }

    private val entries = LinkedHashMap<String, Entry>()

    fun forAddress(address: String, preferBle: Boolean): Entry =
        entries.getOrPut(address) { Entry(address, preferBle, open) }
            .also { it.preferBle = preferBle }

    fun retain(addresses: Set<String>) {
        (entries.keys - addresses).forEach { entries.remove(it)?.printer?.close() }
    }
}
