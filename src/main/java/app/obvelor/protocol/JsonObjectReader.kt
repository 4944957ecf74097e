/*
 * Wraps a parsed JSON object and reads its top-level scalar fields by name, turning any type or
 * format mismatch into ProtocolException. parse builds the reader with a strict parser. Every
 * typed getter goes through prim, and each OrNull variant feeds both the required form and the
 * defaulted form.
 */
package app.obvelor.protocol

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Minimal flat-JSON-object reader over kotlinx.serialization.json. Used for the small fixed-field
 * control payloads (HELLO/WELCOME/TRACK_OFFER/TRACK_HAVE/PLAY/PAUSE/VOLUME/STATUS). Only supports
 * top-level scalar fields.
 */
class JsonObjectReader(private val obj: JsonObject) {

    /**
     * A missing key and an explicit JSON null both count as absent, so defaults apply to either
     * case; arrays and objects throw.
     */
    private fun prim(k: String): JsonPrimitive? =
        when (val e = obj[k]) {
            null, is JsonNull -> null
            is JsonPrimitive -> e
            else -> throw ProtocolException("field '$k' is not a primitive")
        }

    fun has(k: String): Boolean = prim(k) != null

    fun stringOrNull(k: String): String? {
        val p = prim(k) ?: return null
        // Only quoted values are accepted, so a bare number such as 5 in a string field throws.
        if (!p.isString) throw ProtocolException("field '$k' is not a string")
        return p.content
    }

    fun string(k: String): String = stringOrNull(k) ?: throw ProtocolException("missing string '$k'")

    fun string(k: String, default: String): String = stringOrNull(k) ?: default

    fun longOrNull(k: String): Long? {
        val p = prim(k) ?: return null
        if (p.isString) throw ProtocolException("field '$k' is not a number")
        val s = p.content
        // Plain integer text is parsed directly. Other numeric forms go through BigDecimal and
        // lose any fraction, so 2.9 gives 2 and 1e3 gives 1000. A literal such as true fails both
        // steps and throws.
        return s.toLongOrNull() ?: try {
            BigDecimal(s).toLong()
        } catch (e: NumberFormatException) {
            throw ProtocolException("field '$k' is not a number: $s")
        }
    }

    fun long(k: String): Long = longOrNull(k) ?: throw ProtocolException("missing integer '$k'")

    fun longOrDefault(k: String, default: Long): Long = longOrNull(k) ?: default

    fun doubleOrNull(k: String): Double? {
        val p = prim(k) ?: return null
        // A quoted number such as "5" is rejected here, just as in longOrNull.
        if (p.isString) throw ProtocolException("field '$k' is not a number")
        return p.content.toDoubleOrNull()
            ?: throw ProtocolException("field '$k' is not a number: ${p.content}")
    }

    fun double(k: String): Double = doubleOrNull(k) ?: throw ProtocolException("missing number '$k'")

    fun doubleOrDefault(k: String, default: Double): Double = doubleOrNull(k) ?: default

    companion object {
        private val json = Json { isLenient = false }

        fun parse(text: String): JsonObjectReader {
            // Any exception from the parser becomes a ProtocolException that carries the parser's
            // message.
            val el = try {
                json.parseToJsonElement(text)
            } catch (e: Exception) {
                throw ProtocolException("invalid JSON: ${e.message}")
            }
            return JsonObjectReader(el as? JsonObject
                ?: throw ProtocolException("JSON payload is not an object"))
        }
    }
}
