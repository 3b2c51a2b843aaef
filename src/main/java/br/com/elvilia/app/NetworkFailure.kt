/*
 * Raised by HttpsPrintServer for I/O errors and a -1 status.
 */
package br.com.elvilia.app

class NetworkFailure : IllegalStateException()
