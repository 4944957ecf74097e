package app.obvelor.protocol

/**
 * Reassembles the framed byte stream. Input slices may split or coalesce across
 * frame boundaries, so callers just feed() any byte slice and receive fully
 * framed (type, payload) callbacks:
 *
 *   u32 LE length (>=1, = 1 + payloadLen) | u8 type | payload
 *
 * Strict validation: an out-of-range length throws ProtocolException.
 */
class StreamReassembler(
    private val onFrame: (type: Int, buf: ByteArray, payloadOffset: Int, payloadLen: Int) -> Unit,
) {
    private var buf = ByteArray(16384) // initial capacity
    private var start = 0
    private var end = 0

    val bufferedBytes: Int get() = end - start

    /**
     * Feed a slice. The synchronous [onFrame] callback runs zero or more times;
     * the [buf] passed to it is an internal buffer valid for that invocation only.
     */
    fun feed(data: ByteArray, off: Int = 0, len: Int = data.size - off) {
        // Must run before the copy so that len bytes fit after end.
        ensureCapacity(len)
        System.arraycopy(data, off, buf, end, len)
        end += len
        drain()
    }

    private fun drain() {
        while (end - start >= Protocol.HEADER_SIZE) {
            // Built in a Long so lengths above Int.MAX_VALUE stay positive and fail the range
            // check instead of wrapping negative.
            val length = (buf[start].toLong() and 0xff) or
                ((buf[start + 1].toLong() and 0xff) shl 8) or
                ((buf[start + 2].toLong() and 0xff) shl 16) or
                ((buf[start + 3].toLong() and 0xff) shl 24)
            // Zero would leave no type byte. The cap also limits how far one frame can grow buf.
            if (length < 1 || length > Protocol.MAX_FRAME_LENGTH) {
                throw ProtocolException("invalid frame length $length")
            }
            // The length field excludes its own 4 bytes. A 10-byte payload has length 11 and
            // occupies 15 bytes.
            val total = Protocol.HEADER_SIZE - 1 + length.toInt() // 4 + length
            if (end - start < total) {
                // Make room for the whole frame contiguously from start.
                if (buf.size - start < total) ensureCapacity(0, total)
                break
            }
            val type = buf[start + 4].toInt() and 0xff
            val payloadOff = start + Protocol.HEADER_SIZE
            val payloadLen = length.toInt() - 1
            // Advance before dispatch so a re-entrant feed() continues cleanly.
            start += total
            onFrame(type, buf, payloadOff, payloadLen)
        }
        // Rewinding an empty buffer to the front avoids a compaction copy on a later feed.
        if (start == end) {
            start = 0
            end = 0
        }
    }

    private fun ensureCapacity(extra: Int, frameTotal: Int = 0) {
        val live = end - start
        val needTail = maxOf(live + extra, frameTotal)
        // Reclaim space by compacting consumed bytes to the front.
        if (start > 0 && (buf.size - end < extra || buf.size - start < frameTotal)) {
            System.arraycopy(buf, start, buf, 0, live)
            start = 0
            end = live
        }
        // Measured from start because compaction may not have run.
        if (buf.size - start < needTail) {
            var newSize = buf.size
            while (newSize - start < needTail) newSize *= 2
            buf = buf.copyOf(newSize)
        }
    }
}
