/*
 * Marker IllegalStateException subtype with no message or cause.
 */
package br.com.elvilia.app

class PrinterUnavailable : IllegalStateException()
