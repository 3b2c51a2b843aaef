/*
 * Holds a call result: success flag, optional shop, secret and job.
 */
package br.com.elvilia.app

data class Reply(
    val ok: Boolean,
    val shop: String = "",
    val secret: String = "",
    val job: Job? = null,
)
