/*
 * Exercises the wire format from end to end. Codec turns messages into frames made of a 4-byte
 * little-endian length, a type byte and a payload. StreamReassembler cuts a byte stream back into
 * (type, buffer, offset, length) callbacks, and Codec.decode turns each one into a message: null
 * for unknown types, ProtocolException for malformed known ones. The tests also pin the frame size
 * limit, the defaults and clamping applied on decode, the JSON writer and reader, and the
 * lowercase-hex TrackKey taken from SHA-256.
 */
package app.obvelor.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecTest {
    private val key = "0123456789abcdef"

    private fun roundTrip(msg: Message): Message? {
        val frame = Codec.encode(msg)
        var out: Message? = null
        // Feeding the whole frame at once must produce exactly one callback; out stays null if
        // none arrives or the type is unknown.
        StreamReassembler { type, buf, off, len -> out = Codec.decode(type, buf, off, len) }.feed(frame)
        return out
    }

    @Test
    fun everyMessageSurvivesTheWire() {
        // Covers every message kind, with quotes, newlines and apostrophes in strings, the
        // unsigned 32-bit maximum and a negative value in Ping, and a negative number in Status.
        val all = listOf(
            Message.Hello("id-1", "Ana \"A\"\n", "android"),
            Message.Welcome("host", "Ana's party"),
            Message.Bye,
            Message.Ping(0xFFFF_FFFFL, -5L),
            Message.Pong(7, 1, 2, 3),
            Message.TrackOffer(key, "Song", "Band", "m4a", 20_000, 180_000),
            Message.TrackHave(key, 4096),
            Message.TrackChunk(key, 8192, byteArrayOf(1, 2, 3)),
            Message.TrackDone(key),
            Message.Play(key, 1_500_000_000L, 60_000),
            Message.Pause(key, 61_000),
            Message.Stop,
            Message.Volume(0.25),
            Message.Status("ready", key, 20_000, 20_000, 3.46, -40),
        )
        for (m in all) assertEquals(m, roundTrip(m))
        // A chunk counts as bulk traffic even when it is empty, while TrackDone counts as control.
        assertFalse(Message.TrackChunk(key, 0, ByteArray(0)).isControl)
        assertTrue(Message.TrackDone(key).isControl)
    }

    @Test
    fun frameIsLengthTypeThenPayload() {
        val frame = Codec.encode(Message.TrackDone(key))
        // len = 1 type byte + 8 key bytes, little-endian.
        assertArrayEquals(byteArrayOf(9, 0, 0, 0, 0x23), frame.copyOfRange(0, 5))
        assertArrayEquals(TrackKey.fromHex(key), frame.copyOfRange(5, 13))
        // The length field counts the type byte plus the payload and may be at most 1_048_576. A
        // 1_048_575-byte payload gives length 1_048_576 and a frame of 4 + 1 + 1_048_575 =
        // 1_048_580 bytes; one more payload byte is rejected.
        assertThrows(ProtocolException::class.java) { Codec.frame(0x22, ByteArray(1_048_576)) }
        assertEquals(1_048_580, Codec.frame(0x22, ByteArray(1_048_575)).size)
    }

    @Test
    fun decodeRejectsMalformedPayloadsOfKnownTypes() {
        fun bad(type: Int, payload: String) = assertThrows(ProtocolException::class.java) {
            Codec.decode(type, payload.toByteArray())
        }
        bad(MsgType.HELLO, """{"name":"x"}""")                       // id is required
        // A negative size, a track key that is not hex, a number sent as a string and text that is
        // not JSON are all rejected, even though each type is known.
        bad(MsgType.TRACK_OFFER, """{"trackKey":"$key","size":-1}""")
        bad(MsgType.TRACK_HAVE, """{"trackKey":"../../etc","bytes":0}""")
        bad(MsgType.PLAY, """{"trackKey":"$key","startAtHostNs":"5"}""")
        bad(MsgType.STOP, "{oops")
        // Binary payloads are checked by size: eleven bytes is not a valid Ping, and seven bytes
        // cannot hold the eight key bytes of a TrackDone.
        assertThrows(ProtocolException::class.java) { Codec.decode(MsgType.PING, ByteArray(11)) }
        assertThrows(ProtocolException::class.java) { Codec.decode(MsgType.TRACK_DONE, ByteArray(7)) }
        // Encoding validates too: a chunk offset of 2^32 is rejected.
        assertThrows(ProtocolException::class.java) {
            Codec.encode(Message.TrackChunk(key, 1L shl 32, ByteArray(0)))
        }
        // Unknown types decode to null instead of throwing, which is what lets Connection skip
        // them.
        assertNull(Codec.decode(0x7F, ByteArray(0)))
    }

    @Test
    fun decodeAppliesDefaultsAndLimits() {
        // A missing title, artist, extension and duration become "", "", "m4a" and 0, and an
        // uppercase key is stored in lowercase.
        val offer = Codec.decode(MsgType.TRACK_OFFER,
            """{"trackKey":"${key.uppercase()}","size":10}""".toByteArray()) as Message.TrackOffer
        assertEquals(Message.TrackOffer(key, "", "", "m4a", 10, 0), offer)
        // Volume is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        assertEquals(Message.Volume(1.0), Codec.decode(MsgType.VOLUME, """{"volume":1.5}""".toByteArray()))
        assertEquals(Message.Volume(0.0), Codec.decode(MsgType.VOLUME, """{"volume":-0.2}""".toByteArray()))
        // Stop accepts an empty payload. Status fields that are absent or null fall back to idle,
        // no key and zeros.
        assertEquals(Message.Stop, Codec.decode(MsgType.STOP, ByteArray(0)))
        val status = Codec.decode(MsgType.STATUS, """{"trackKey":null}""".toByteArray())
        assertEquals(Message.Status("idle", null, 0, 0, 0.0, 0), status)
    }

    @Test
    fun reassemblerHandlesSplitAndCoalescedFrames() {
        val chunk = Message.TrackChunk(key, 0, ByteArray(40_000) { it.toByte() })
        val bytes = Codec.encode(Message.Ping(1, 2)) + Codec.encode(chunk) + Codec.encode(Message.Bye)
        val got = mutableListOf<Message?>()
        val r = StreamReassembler { t, b, o, l -> got.add(Codec.decode(t, b, o, l)) }
        var i = 0
        // Step sizes run 1, 4, 13, 40, 121, 364, 93 and so on (times 3, mod 1000, plus 1), so some
        // frames arrive split across feeds and some feeds carry several frames.
        for (step in generateSequence(1) { it * 3 % 1000 + 1 }) {
            if (i >= bytes.size) break
            val n = minOf(step, bytes.size - i)
            r.feed(bytes, i, n)
            i += n
        }
        assertEquals(listOf(Message.Ping(1, 2), chunk, Message.Bye), got)
        // No bytes stay buffered once the last frame is complete.
        assertEquals(0, r.bufferedBytes)
        // With the buffer empty, a header announcing length 0 leaves no room for a type byte and
        // is rejected.
        assertThrows(ProtocolException::class.java) { r.feed(byteArrayOf(0, 0, 0, 0, 1)) }
        assertThrows(ProtocolException::class.java) {
            // Bytes 1, 0, 0x10, 0 read little-endian as 0x100001 = 1_048_577, one over the limit,
            // so the header alone is refused.
            StreamReassembler { _, _, _, _ -> }.feed(byteArrayOf(1, 0, 0x10, 0, 1))
        }
    }

    @Test
    fun jsonWriterOutputIsReadBack() {
        // Exercises escaping of a quote, a backslash, a newline, a tab and a control character,
        // plus a null string and number formatting.
        val text = JsonObjectWriter().string("s", "a\"b\\c\n\t\u0001é").string("n", null)
            .long("l", -3).double("d", 1e20).double("w", 2.0).double("nan", Double.NaN).build()
        // Whole doubles are printed without a fraction (2.0 as 2, 1e20 in full digits), and NaN is
        // written as 0.
        assertEquals(
            """{"s":"a\"b\\c\n\t\u0001é","n":null,"l":-3,"d":100000000000000000000,"w":2,"nan":0}""",
            text,
        )
        val r = JsonObjectReader.parse(text)
        assertEquals("a\"b\\c\n\t\u0001é", r.string("s"))
        // A null value yields the supplied default.
        assertEquals("x", r.string("n", "x"))
        assertEquals(-3L, r.long("l"))
        // Exponent notation is accepted when reading a long.
        assertEquals(1000L, JsonObjectReader.parse("""{"e":1e3}""").long("e"))
        // Only an object is accepted at the top level, and reading a nested object as a string
        // fails.
        assertThrows(ProtocolException::class.java) { JsonObjectReader.parse("[1]") }
        assertThrows(ProtocolException::class.java) { JsonObjectReader.parse("""{"o":{}}""").string("o") }
    }

    @Test
    fun trackKeysAreTheSha256PrefixInLowercaseHex() {
        // SHA-256("abc") starts ba7816bf8f01cfea.
        assertEquals("ba7816bf8f01cfea", TrackKey.ofBytes("abc".toByteArray()))
        assertEquals("ba7816bf8f01cfea", TrackKey.ofStream("abc".byteInputStream()))
        // isValid requires exactly sixteen lowercase hex digits, so uppercase or fifteen digits
        // fail.
        assertTrue(TrackKey.isValid("ba7816bf8f01cfea"))
        assertFalse(TrackKey.isValid("BA7816BF8F01CFEA"))
        assertFalse(TrackKey.isValid("ba7816bf8f01cfe"))
        // fromHex accepts uppercase and a short value and rejects non-hex, while keyBytes refuses
        // a value shorter than a full key.
        assertArrayEquals(byteArrayOf(0xBA.toByte(), 0x78), TrackKey.fromHex("BA78"))
        assertThrows(ProtocolException::class.java) { TrackKey.fromHex("zz") }
        assertThrows(ProtocolException::class.java) { TrackKey.keyBytes("ba78") }
    }
}
