/*
 * Message-less IllegalStateException subtype, recognized only by its type.
 */
package br.com.elvilia.app

class BluetoothDisabled : IllegalStateException()
