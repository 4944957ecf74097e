package app.obvelor.protocol

/**
 * The sync protocol messages. Each message carries a numeric [type] code;
 * every message except [TrackChunk] counts as a control message.
 */
sealed class Message {
    /**
     * Codes are distinct and grouped by high nibble: 0x0_ handshake, 0x1_ clock, 0x2_ transfer,
     * 0x3_ playback, 0x40 status.
     */
    abstract val type: Int

    /** Handshake */
    data class Hello(val id: String, val name: String, val platform: String, val v: Int = 1) : Message() {
        override val type: Int = 0x01
    }
    data class Welcome(val hostId: String, val name: String, val v: Int = 1) : Message() {
        override val type: Int = 0x02
    }

    /** Audio transfer */
    data class TrackOffer(
        val trackKey: String,
        val title: String,
        val artist: String,
        val ext: String,
        val size: Long,
        val durationMs: Long,
    ) : Message() { override val type: Int = 0x20 }

    data class TrackHave(val trackKey: String, val bytes: Long) : Message() {
        override val type: Int = 0x21
    }

    /** Raw chunk of audio data. */
    class TrackChunk(val trackKey: String, val offset: Long, val data: ByteArray) : Message() {
        override val type: Int = 0x22
        /**
         * A data class would compare the ByteArray by reference, so equality and hash use the
         * array contents instead.
         */
        override fun equals(other: Any?): Boolean =
            other is TrackChunk &&
                trackKey == other.trackKey &&
                offset == other.offset &&
                data.contentEquals(other.data)
        override fun hashCode(): Int = (trackKey.hashCode() * 31 + offset.hashCode()) * 31 + data.contentHashCode()
        /**
         * Prints the byte count rather than the bytes, so large chunks stay readable in logs.
         */
        override fun toString(): String = "TrackChunk(trackKey=$trackKey, offset=$offset, len=${data.size})"
    }

    data class TrackDone(val trackKey: String) : Message() { override val type: Int = 0x23 }

    /** Clock sync. */
    data class Ping(val seq: Long, val t1: Long) : Message() { override val type: Int = 0x10 }
    data class Pong(val seq: Long, val t1: Long, val t2: Long, val t3: Long) : Message() { override val type: Int = 0x11 }

    /** Playback control */
    data class Play(val trackKey: String, val startAtHostNs: Long, val positionMs: Long) : Message() {
        override val type: Int = 0x30
    }
    data class Pause(val trackKey: String, val positionMs: Long) : Message() { override val type: Int = 0x31 }
    data object Stop : Message() { override val type: Int = 0x32 }
    data class Volume(val volume: Double) : Message() { override val type: Int = 0x33 }
    data object Bye : Message() { override val type: Int = 0x03 }

    /** Status report. */
    data class Status(
        val state: String,
        val trackKey: String?,
        val bytes: Long,
        val size: Long,
        val rttMs: Double,
        val delayMs: Int,
    ) : Message() { override val type: Int = 0x40 }

    /**
     * Compares against TrackChunk's literal code 0x22, so if that code changes this check must
     * change with it, or chunks will count as control messages.
     */
    val isControl: Boolean get() = type != 0x22
}
