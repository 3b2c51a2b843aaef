package br.com.elvilia.app

/** Estado persistido de um vinculo. */
data class State(
    val endpoint: String = "https://app.loja-exemplo.example",
    val shop: String = "",
    val secret: String = "",
    val job: Job? = null,
    val phase: String = "",
    val last: String = "nenhuma",
    /** Impressora usada por este vinculo. */
    val printer: PrinterConfig = PrinterConfig(),
    /** Posicao GPS pendente de entrega. */
    val pendingGps: Boolean = false,
    /** Vinculo liberado para GPS. */
    val gpsLiberado: Boolean = false,
    /** Vinculo marcado como desvinculado. */
    val gpsDesvinculado: Boolean = false,
) {
    /** Chave canonica: endpoint sem barra final. */
    internal val key get() = ShopKey(endpoint.removeSuffix("/"), shop)
}
