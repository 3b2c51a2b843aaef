/*
 * Parses a pairing payload, a strict JSON object whose version is 1, into endpoint, shop and code,
 * plus an optional papel. Oversized input, malformed JSON, a wrong version or a missing field all
 * become InvalidPairCode.
 */
package br.com.elvilia.app

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.Strictness

data class PairCode(
    val endpoint: String,
    val shop: String,
    val code: String,
    val papel: String? = null,
) {
    companion object {
        private val json = GsonBuilder().setStrictness(Strictness.STRICT).create()

        fun parse(raw: String): PairCode {
            val value = raw.trim()
            // Input longer than 4096 characters after trimming is refused before any parsing.
            if (value.length > 4096) throw InvalidPairCode()
            val jsonObject = try {
                // Blank input makes fromJson return null, which is mapped to the same error.
                json.fromJson(value, JsonObject::class.java) ?: throw InvalidPairCode()
            } catch (_: JsonParseException) {
                throw InvalidPairCode()
            }
            // toString gives the element's JSON text, so only the number 1 passes; the string "1"
            // prints with its quotes and fails.
            if (jsonObject.get("v")?.toString() != "1") throw InvalidPairCode()
            return PairCode(
                endpoint = requiredText(jsonObject, "endpoint"),
                shop = requiredText(jsonObject, "loja"),
                code = requiredText(jsonObject, "codigo"),
                papel = jsonObject.get("papel")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString,
            )
        }

        /**
         * Numbers, booleans, objects and blank strings are all rejected, so the result is always
         * non-blank text.
         */
        private fun requiredText(jsonObject: JsonObject, key: String): String {
            val element = jsonObject.get(key)
            if (element == null ||
                !element.isJsonPrimitive ||
                !element.asJsonPrimitive.isString ||
                element.asString.isBlank()
            ) throw InvalidPairCode()
            return element.asString
        }
    }
}
