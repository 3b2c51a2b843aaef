/*
 * Single-method contract that posts a body to a route for a State and returns a Reply.
 */
package br.com.elvilia.app

fun interface PrintServer {
    fun post(state: State, route: String, body: Map<String, Any>): Reply
}
