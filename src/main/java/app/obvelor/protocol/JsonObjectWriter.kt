package app.obvelor.protocol

import java.math.BigDecimal

/**
 * Builds a flat JSON object string for the small fixed-field control messages.
 * Values are restricted to scalars produced with primitive overloads - no nested structures.
 */
class JsonObjectWriter {
    /**
     * The brace opened here is closed only by build(), so a writer with no fields yields "{}".
     */
    private val sb = StringBuilder("{")
    private var first = true

    private fun key(k: String) {
        if (!first) sb.append(',')
        first = false
        appendString(k)
        sb.append(':')
    }

    fun string(k: String, v: String?): JsonObjectWriter {
        key(k)
        if (v == null) sb.append("null") else appendString(v)
        return this
    }

    fun long(k: String, v: Long): JsonObjectWriter {
        key(k); sb.append(v); return this
    }

    fun double(k: String, v: Double): JsonObjectWriter {
        key(k); sb.append(formatDouble(v)); return this
    }

    fun build(): String = "$sb}"

    private fun appendString(s: String) {
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (ch.code < 0x20) {
                    sb.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(ch)
                }
            }
        }
        sb.append('"')
    }

    companion object {
        /** Plain-decimal, locale-independent number rendering for the JSON grammar. */
        fun formatDouble(v: Double): String {
            // NaN and infinities have no JSON form, so they are written as 0.
            if (v.isNaN() || v.isInfinite()) return "0"
            // Plain (non-scientific) notation with no trailing ".0" for whole values.
            val plain = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
            // For example, 1.0 becomes "1" and 1e20 becomes "100000000000000000000".
            return if (plain == "-0") "0" else plain
        }
    }
}
