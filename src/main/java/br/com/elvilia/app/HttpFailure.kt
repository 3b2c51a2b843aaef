/*
 * Error for a failed HTTP exchange, holding its status or null.
 */
package br.com.elvilia.app

class HttpFailure(val code: Int?) : IllegalStateException()
