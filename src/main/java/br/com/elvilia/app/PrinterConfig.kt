/*
 * Printer settings whose defaults match the fallbacks that printLinks reads from preferences.
 */
package br.com.elvilia.app

data class PrinterConfig(
    val address: String = "",
    val ble: Boolean = false,
    val width: Int = 58,
    val letter: String = "normal",
)
