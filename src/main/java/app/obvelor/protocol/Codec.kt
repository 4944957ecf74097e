/*
 * Converts Message values to and from binary frames made of a length, a type byte and a payload.
 * encode builds the payload with encodePayload and wraps it with frame, while decode picks a
 * parser from the type byte. Control messages travel as flat JSON, written by JsonObjectWriter and
 * read by JsonObjectReader. PING, PONG, TRACK_CHUNK and TRACK_DONE use raw little-endian binary
 * layouts. On decode, track keys are lowercased and checked, negative sizes and short binary
 * payloads are rejected, and every such failure surfaces as ProtocolException.
 */
package app.obvelor.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Serializes and parses [Message]s against the binary framing. `decode` returns null for unknown
 * message types, but throws [ProtocolException] on a malformed payload of a *known* type.
 */
object Codec {

    /** Full wire frame: u32 len LE | u8 type | payload. */
    fun encode(msg: Message): ByteArray = frame(msg.type, encodePayload(msg))

    /**
     * The length field counts the type byte plus the payload, so a 12-byte PING payload gives len
     * 13; the header itself is not counted.
     */
    fun frame(type: Int, payload: ByteArray): ByteArray {
        // The 1 MiB cap covers the whole len-prefixed region (type byte + payload).
        val len = payload.size + 1
        // The cap applies to len, not to the whole array, so a payload of exactly MAX_FRAME_LENGTH
        // bytes is rejected by one byte.
        if (len > Protocol.MAX_FRAME_LENGTH) {
            throw ProtocolException("frame too large: $len")
        }
        return ByteBuffer.allocate(Protocol.HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(len)
            put(type.toByte())
            put(payload)
        }.array()
    }

    /**
     * Encodes only the payload. JSON field order follows each builder chain, and each binary case
     * must stay byte-for-byte in step with its matching decode branch.
     */
    fun encodePayload(msg: Message): ByteArray = when (msg) {
        is Message.Hello -> json {
            long("v", msg.v.toLong()).string("id", msg.id)
                .string("name", msg.name).string("platform", msg.platform)
        }
        is Message.Welcome -> json {
            long("v", msg.v.toLong()).string("hostId", msg.hostId).string("name", msg.name)
        }
        Message.Bye -> ByteArray(0)
        is Message.Ping -> buildLittleEndian(12) {
            putU32(msg.seq); putLong(msg.t1)
        }
        is Message.Pong -> buildLittleEndian(28) {
            // PING is 12 bytes (u32 seq, then i64 t1) and PONG is 28 bytes (u32 seq, then three
            // i64 timestamps). putU32 throws if seq falls outside 0..0xFFFFFFFF.
            putU32(msg.seq); putLong(msg.t1); putLong(msg.t2); putLong(msg.t3)
        }
        is Message.TrackOffer -> json {
            string("trackKey", msg.trackKey).string("title", msg.title)
                .string("artist", msg.artist).string("ext", msg.ext)
                .long("size", msg.size).long("durationMs", msg.durationMs)
        }
        is Message.TrackHave -> json {
            string("trackKey", msg.trackKey).long("bytes", msg.bytes)
        }
        is Message.TrackChunk -> ByteBuffer.allocate(TrackKey.BYTES + 4 + msg.data.size)
            .order(ByteOrder.LITTLE_ENDIAN).apply {
                // TRACK_CHUNK has no length field for data: the raw key bytes come first, then a
                // u32 offset, then data running to the end of the payload, bounded only by the
                // frame length.
                put(TrackKey.keyBytes(msg.trackKey))
                putU32(msg.offset)
                put(msg.data)
            }.array()
        is Message.TrackDone -> TrackKey.keyBytes(msg.trackKey)
        is Message.Play -> json {
            string("trackKey", msg.trackKey).long("startAtHostNs", msg.startAtHostNs)
                .long("positionMs", msg.positionMs)
        }
        is Message.Pause -> json {
            string("trackKey", msg.trackKey).long("positionMs", msg.positionMs)
        }
        // STOP is sent as the empty object {}, and decode accepts that as well as an empty
        // payload.
        Message.Stop -> json { this }
        is Message.Volume -> json { double("volume", msg.volume) }
        is Message.Status -> json {
            string("state", msg.state).string("trackKey", msg.trackKey).long("bytes", msg.bytes)
                .long("size", msg.size).double("rttMs", msg.rttMs).long("delayMs", msg.delayMs.toLong())
        }
    }

    /**
     * Decodes a payload given its [type]. Returns null for an unknown type. Throws
     * [ProtocolException] on a malformed payload of a known type.
     */
    fun decode(type: Int, payload: ByteArray, off: Int = 0, len: Int = payload.size - off): Message? =
        when (type) {
            // off and len pick the payload out of a larger buffer, and every branch reads only
            // that slice. For HELLO only id is required, and a missing v is taken as 1.
            MsgType.HELLO -> obj(payload, off, len).let { o ->
                Message.Hello(o.string("id"), o.string("name", ""), o.string("platform", ""), o.longOrDefault("v", 1).toInt())
            }
            MsgType.WELCOME -> obj(payload, off, len).let { o ->
                Message.Welcome(o.string("hostId", ""), o.string("name", ""), o.longOrDefault("v", 1).toInt())
            }
            MsgType.BYE -> Message.Bye
            MsgType.PING -> {
                need(len, 12, "PING")
                val bb = wrapLittleEndian(payload, off, len)
                // The mask reads seq as unsigned, so the bytes FF FF FF FF give 4294967295 rather
                // than -1; any bytes past the twelfth are ignored.
                Message.Ping(seq = bb.int.toLong() and 0xFFFFFFFFL, t1 = bb.long)
            }
            MsgType.PONG -> {
                need(len, 28, "PONG")
                val bb = wrapLittleEndian(payload, off, len)
                Message.Pong(seq = bb.int.toLong() and 0xFFFFFFFFL, t1 = bb.long, t2 = bb.long, t3 = bb.long)
            }
            // trackKey and size are required, size must not be negative, and a missing ext becomes
            // m4a.
            MsgType.TRACK_OFFER -> obj(payload, off, len).let { o ->
                Message.TrackOffer(
                    trackKey = key(o.string("trackKey")),
                    title = o.string("title", ""),
                    artist = o.string("artist", ""),
                    ext = o.string("ext", "m4a"),
                    size = nonNegative(o.long("size"), "size"),
                    durationMs = o.longOrDefault("durationMs", 0),
                )
            }
            MsgType.TRACK_HAVE -> obj(payload, off, len).let { o ->
                Message.TrackHave(key(o.string("trackKey")), nonNegative(o.long("bytes"), "bytes"))
            }
            MsgType.TRACK_CHUNK -> {
                // Only the key and the offset are required, so a payload of exactly TrackKey.BYTES
                // + 4 bytes decodes with an empty data array.
                need(len, TrackKey.BYTES + 4, "TRACK_CHUNK")
                Message.TrackChunk(
                    trackKey = TrackKey.toHex(payload, off, TrackKey.BYTES),
                    offset = wrapLittleEndian(payload, off + TrackKey.BYTES, 4).int.toLong() and 0xFFFFFFFFL,
                    data = payload.copyOfRange(off + TrackKey.BYTES + 4, off + len),
                )
            }
            MsgType.TRACK_DONE -> {
                need(len, TrackKey.BYTES, "TRACK_DONE")
                // The key is read from the first TrackKey.BYTES bytes; any trailing bytes are
                // ignored.
                Message.TrackDone(TrackKey.toHex(payload, off, TrackKey.BYTES))
            }
            MsgType.PLAY -> obj(payload, off, len).let { o ->
                Message.Play(key(o.string("trackKey")), o.long("startAtHostNs"), o.longOrDefault("positionMs", 0))
            }
            MsgType.PAUSE -> obj(payload, off, len).let { o ->
                Message.Pause(key(o.string("trackKey")), o.longOrDefault("positionMs", 0))
            }
            MsgType.STOP -> {
                // A non-empty STOP payload must still parse as a JSON object, even though none of
                // its fields are used.
                if (len > 0) obj(payload, off, len)
                Message.Stop
            }
            // An out-of-range volume is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            MsgType.VOLUME -> obj(payload, off, len).let { o ->
                Message.Volume(o.double("volume").coerceIn(0.0, 1.0))
            }
            // Every STATUS field is optional. trackKey is only lowercased, not checked by key(),
            // and an absent key stays null.
            MsgType.STATUS -> obj(payload, off, len).let { o ->
                Message.Status(
                    state = o.string("state", "idle"),
                    trackKey = o.stringOrNull("trackKey")?.lowercase(),
                    bytes = o.longOrDefault("bytes", 0),
                    size = o.longOrDefault("size", 0),
                    rttMs = o.doubleOrDefault("rttMs", 0.0),
                    delayMs = o.longOrDefault("delayMs", 0).toInt(),
                )
            }
            else -> null // unknown message type
        }

    private fun json(fill: JsonObjectWriter.() -> JsonObjectWriter): ByteArray =
        JsonObjectWriter().fill().build().toByteArray(Charsets.UTF_8)

    private fun buildLittleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * The range is 0..0xFFFFFFFF; for example, 0xFFFFFFFF is written as the int -1, whose four
     * bytes are FF FF FF FF.
     */
    private fun ByteBuffer.putU32(v: Long) {
        if (v < 0 || v > 0xFFFFFFFFL) throw ProtocolException("u32 out of range: $v")
        putInt(v.toInt()) // keep the low 32 bits; the range check above guarantees no data loss
    }

    /**
     * The buffer's position starts at off and its limit sits at off + len, so relative reads begin
     * at the start of the slice.
     */
    private fun wrapLittleEndian(p: ByteArray, off: Int, len: Int): ByteBuffer =
        ByteBuffer.wrap(p, off, len).order(ByteOrder.LITTLE_ENDIAN)

    private fun need(len: Int, min: Int, what: String) {
        if (len < min) throw ProtocolException("$what payload too short: $len < $min")
    }

    /**
     * Bytes are decoded as UTF-8, and malformed sequences are replaced rather than rejected, so
     * only JSON syntax errors surface here.
     */
    private fun obj(p: ByteArray, off: Int, len: Int) =
        JsonObjectReader.parse(String(p, off, len, Charsets.UTF_8))

    /**
     * Validates a JSON `trackKey`: returns it lowercased when [TrackKey] accepts it, else throws
     * [ProtocolException].
     */
    private fun key(k: String): String {
        val lower = k.lowercase()
        if (!TrackKey.isValid(lower)) throw ProtocolException("invalid trackKey '$k'")
        return lower
    }

    /** Rejects negative sizes in TRACK_OFFER / TRACK_HAVE. */
    private fun nonNegative(v: Long, what: String): Long {
        if (v < 0) throw ProtocolException("negative $what")
        return v
    }
}
