/*
 * Argument error with no message or fields of its own.
 */
package br.com.elvilia.app

class InvalidPairCode : IllegalArgumentException()
