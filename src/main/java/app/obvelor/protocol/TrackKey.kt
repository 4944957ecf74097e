/*
 * Derives a track key by hashing the whole track with SHA-256 and keeping the first 8 bytes as 16
 * lowercase hex characters. The track can come from a byte array, from a stream read in 64 KiB
 * blocks, or from a file. keyBytes checks a key's shape and turns it back into its 8 raw bytes.
 */
package app.obvelor.protocol

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Track identity = 16 lowercase hex chars = first 8 bytes of SHA-256 over the
 * whole track buffer.
 */
object TrackKey {
    const val BYTES = 8
    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Accepts only lowercase hex digits, so uppercase keys fail unless they are lowercased first,
     * as keyBytes does.
     */
    fun isValid(hex: String): Boolean =
        hex.length == BYTES * 2 && hex.all { it in '0'..'9' || it in 'a'..'f' }

    fun toHex(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): String {
        val out = CharArray(length * 2)
        for (i in 0 until length) {
            val v = bytes[offset + i].toInt() and 0xff
            // For example, byte 0xA7 gives v=167, whose high nibble 10 maps to 'a' and low nibble
            // 7 maps to '7'.
            out[i * 2] = HEX[v ushr 4]
            out[i * 2 + 1] = HEX[v and 0x0f]
        }
        return String(out)
    }

    fun fromHex(hex: String): ByteArray {
        val lower = hex.lowercase()
        if (lower.length % 2 != 0) throw ProtocolException("odd hex length")
        val out = ByteArray(lower.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(lower[i * 2], 16)
            val lo = Character.digit(lower[i * 2 + 1], 16)
            // Character.digit returns -1 for a character that is not a hex digit.
            if (hi < 0 || lo < 0) throw ProtocolException("bad hex: $hex")
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    fun keyBytes(trackKey: String): ByteArray {
        if (!isValid(trackKey.lowercase())) throw ProtocolException("invalid trackKey: $trackKey")
        return fromHex(trackKey)
    }

    /** First 8 bytes of SHA-256(data), hex. */
    fun ofBytes(data: ByteArray): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(data), 0, BYTES)

    /** Streaming variant for large media files. */
    fun ofStream(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // Only a negative count ends the loop, so a zero-byte read simply repeats.
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return toHex(md.digest(), 0, BYTES)
    }

    /**
     * use closes the file stream even if hashing throws.
     */
    fun ofFile(file: File): String = file.inputStream().use { ofStream(it) }
}
