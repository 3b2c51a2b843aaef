/*
 * Thrown by HttpsPrintServer when the server answers with status 401.
 */
package br.com.elvilia.app

class InvalidLink : IllegalStateException()
