/*
 * Defines the sync protocol's messages as a closed hierarchy, so a `when` over `Message` can cover
 * every case without an else branch. Each subtype fixes its numeric type code from `MsgType`, and
 * `isControl` is derived from that code alone.
 */
package app.obvelor.protocol

/**
 * The sync protocol messages. Each message carries a numeric [type] code;
 * every message except [TrackChunk] counts as a control message.
 */
sealed class Message {
    /**
     * Every subtype overrides this with a constant, so two instances of the same subtype always
     * report the same code.
     */
    abstract val type: Int

    /** Handshake */
    data class Hello(val id: String, val name: String, val platform: String, val v: Int = Protocol.VERSION) : Message() {
        override val type: Int = MsgType.HELLO
    }
    /**
     * Like `Hello`, `v` defaults to `Protocol.VERSION`, so a `Welcome` built without it reports
     * the local protocol version.
     */
    data class Welcome(val hostId: String, val name: String, val v: Int = Protocol.VERSION) : Message() {
        override val type: Int = MsgType.WELCOME
    }

    /** Audio transfer */
    data class TrackOffer(
        val trackKey: String,
        val title: String,
        val artist: String,
        val ext: String,
        val size: Long,
        val durationMs: Long,
    ) : Message() { override val type: Int = MsgType.TRACK_OFFER }

    data class TrackHave(val trackKey: String, val bytes: Long) : Message() {
        override val type: Int = MsgType.TRACK_HAVE
    }

    /** Raw chunk of audio data. */
    class TrackChunk(val trackKey: String, val offset: Long, val data: ByteArray) : Message() {
        override val type: Int = MsgType.TRACK_CHUNK
        /**
         * A plain class with hand-written equality, because a data class would compare the
         * `ByteArray` by reference; `contentEquals` compares the bytes instead.
         */
        override fun equals(other: Any?): Boolean =
            other is TrackChunk &&
                trackKey == other.trackKey &&
                offset == other.offset &&
                data.contentEquals(other.data)
        /**
         * Hashes the same three fields that `equals` compares, using `contentHashCode` so chunks
         * with equal bytes hash alike.
         */
        override fun hashCode(): Int = (trackKey.hashCode() * 31 + offset.hashCode()) * 31 + data.contentHashCode()
        /**
         * Prints only the payload length, keeping logs short for large chunks.
         */
        override fun toString(): String = "TrackChunk(trackKey=$trackKey, offset=$offset, len=${data.size})"
    }

    data class TrackDone(val trackKey: String) : Message() { override val type: Int = MsgType.TRACK_DONE }

    /** Clock sync. */
    data class Ping(val seq: Long, val t1: Long) : Message() { override val type: Int = MsgType.PING }
    data class Pong(val seq: Long, val t1: Long, val t2: Long, val t3: Long) : Message() { override val type: Int = MsgType.PONG }

    /** Playback control */
    data class Play(val trackKey: String, val startAtHostNs: Long, val positionMs: Long) : Message() {
        override val type: Int = MsgType.PLAY
    }
    data class Pause(val trackKey: String, val positionMs: Long) : Message() { override val type: Int = MsgType.PAUSE }
    /**
     * `Stop` and `Bye` carry no fields, so each is a single shared instance with a readable
     * `toString`.
     */
    data object Stop : Message() { override val type: Int = MsgType.STOP }
    data class Volume(val volume: Double) : Message() { override val type: Int = MsgType.VOLUME }
    data object Bye : Message() { override val type: Int = MsgType.BYE }

    /** Status report. */
    data class Status(
        val state: String,
        val trackKey: String?,
        val bytes: Long,
        val size: Long,
        val rttMs: Double,
        val delayMs: Int,
    ) : Message() { override val type: Int = MsgType.STATUS }

    /**
     * The getter recomputes on each access and is false only when the type code equals
     * `TRACK_CHUNK`.
     */
    val isControl: Boolean get() = type != MsgType.TRACK_CHUNK
}
