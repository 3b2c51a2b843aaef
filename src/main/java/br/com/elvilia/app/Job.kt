/*
 * Print job data; qr defaults to null and size to 1.
 */
package br.com.elvilia.app

data class Job(
    val id: String,
    val posse: String,
    val content: String,
    val qr: List<String>? = null,
    val size: Int = 1,
)
