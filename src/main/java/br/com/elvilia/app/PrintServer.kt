/*
 * Single-method contract that posts a body to a route for a State and returns a Reply.
 */
package br.com.elvilia.app

import java.lang.reflect.InvocationTargetException

fun interface PrintServer {
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun post(state: State, route: String, body: Map<String, Any>): Reply
}
