/*
 * Implements PrintServer by sending a JSON body over HTTPS as a POST and reading the JSON answer
 * into a Reply. post maps I/O errors to NetworkFailure and malformed JSON to HttpFailure(null).
 * request maps status codes to InvalidLink, HttpFailure or a false Reply.
 */
package br.com.elvilia.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

class HttpsPrintServer(private val prefixo: String = "/api/print/") : PrintServer {
    override fun post(state: State, route: String, body: Map<String, Any>): Reply = try {
        request(state, route, body)
    } catch (_: IOException) {
        throw NetworkFailure()
    } catch (_: JSONException) {
        throw HttpFailure(null)
    }

    private fun request(state: State, route: String, body: Map<String, Any>): Reply {
        // The URL is endpoint + prefixo + route, so with the default prefix the route "iniciar"
        // ends in /api/print/iniciar.
        val url = URL(state.endpoint + prefixo + route)
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx status falls through to HttpFailure.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (state.secret.isNotEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer ${state.secret}")
            }
            val payload = JSONObject(body).toString().encodeToByteArray()
            // The exact byte count is declared up front, so the body is streamed with a
            // Content-Length header.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // responseCode gives -1 when no valid HTTP status can be read.
            if (status == -1) throw NetworkFailure()
            if (status == 401) throw InvalidLink()
            // A conflict on these routes is an expected, non-fatal answer.
            if (status == 409) {
                if (route == "iniciar" || route == "resultado") return Reply(false)
                throw HttpFailure(status)
            }
            if (status !in 200..299) throw HttpFailure(status)
            val stream = ByteArrayOutputStream()
            connection.inputStream.use {
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Response bodies are capped at 1 MiB.
                    check(stream.size() + read <= 1_048_576)
                    stream.write(buffer, 0, read)
                }
            }
            // Missing fields fall back to false and an empty string through optBoolean and
            // optString.
            val data = JSONObject(stream.toString("UTF-8"))
            return Reply(
                data.optBoolean("ok"),
                data.optString("loja_id"),
                data.optString("credencial"),
                data.job(),
            )
        } finally {
            connection.disconnect()
        }
    }
}
