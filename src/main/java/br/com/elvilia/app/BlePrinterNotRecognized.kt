/*
 * Exception with no message, thrown when no BLE characteristic is chosen.
 */
package br.com.elvilia.app

class BlePrinterNotRecognized : IllegalStateException()
