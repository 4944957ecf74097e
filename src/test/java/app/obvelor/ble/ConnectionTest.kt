/*
 * Drives a Connection over an in-memory pipe: bytes the test writes to a PipedOutputStream become
 * its input, and a Sink turns whatever the writer thread emits back into decoded messages. The
 * first test queues sends and installs a bulk source before start(), so the frame order seen in
 * the Sink is the writer's own priority choice. The second test feeds raw frames into the pipe and
 * checks how the reader skips, delivers and closes. The listener records messages and close
 * reasons, and a one-shot latch signals the close.
 */
package app.obvelor.ble

import app.obvelor.protocol.Codec
import app.obvelor.protocol.Message
import app.obvelor.protocol.StreamReassembler
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val key = "0123456789abcdef"
    /**
     * These lists are copy-on-write because the connection's threads append to them while the test
     * thread reads them.
     */
    private val received = CopyOnWriteArrayList<Message>()
    private val closes = CopyOnWriteArrayList<String>()
    /**
     * Counts down on the first onClosed, so the await in the second test returns as soon as the
     * connection has closed.
     */
    private val closed = CountDownLatch(1)
    private val listener = object : Connection.Listener {
        override fun onMessage(conn: Connection, msg: Message, parsedAtNs: Long) { received.add(msg) }
        override fun onClosed(conn: Connection, reason: String) { closes.add(reason); closed.countDown() }
    }

    /** Records what the writer thread puts on the stream, frame by frame. */
    private class Sink : ByteArrayOutputStream() {
        val frames = CopyOnWriteArrayList<Message>()
        private val r = StreamReassembler { t, b, o, l -> frames.add(Codec.decode(t, b, o, l)!!) }
        @Synchronized override fun write(b: ByteArray, off: Int, len: Int) { r.feed(b, off, len) }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Polls every 10 ms and fails with "timed out" once 5 s have passed.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    @Test
    fun controlGoesBeforeBulkAndTheBulkSourceIsDrainedLast() {
        val feed = PipedOutputStream()
        val sink = Sink()
        val conn = Connection("t", PipedInputStream(feed), sink, Closeable {}, listener)
        // Queued before the writer starts, so the order is the writer's choice.
        conn.send(Message.TrackChunk(key, 0, byteArrayOf(1)))
        conn.send(Message.Volume(0.5))
        var left = 2
        conn.bulkSource = object : Connection.BulkSource {
            // Returns a TrackDone on two calls, while left goes 2, then 1, then 0, and after that
            // returns null to report the source empty.
            override fun next() = if (left-- > 0) Connection.Outgoing.of(Message.TrackDone(key)) else null
        }
        conn.start()
        // Four frames are expected: Volume first as control, then the queued non-control chunk,
        // then the two bulk-source frames.
        waitFor { sink.frames.size == 4 }
        assertEquals(Message.Volume(0.5), sink.frames[0])
        assertEquals(Message.TrackChunk(key, 0, byteArrayOf(1)), sink.frames[1])
        assertEquals(listOf(Message.TrackDone(key), Message.TrackDone(key)), sink.frames.drop(2))
        assertTrue(conn.bytesWritten > 0)
        conn.close("done")
    }

    @Test
    fun unknownFramesAreSkippedAndAMalformedOneClosesOnce() {
        val feed = PipedOutputStream()
        val conn = Connection("t", PipedInputStream(feed), Sink(), Closeable {}, listener)
        conn.start()
        // 0x7E is not a known type, so its frame decodes to null and is skipped; the Bye after it
        // is still delivered, and the connection stays open.
        feed.write(Codec.frame(0x7E, byteArrayOf(1, 2)) + Codec.encode(Message.Bye))
        feed.flush()
        waitFor { received.isNotEmpty() }
        assertEquals(listOf<Message>(Message.Bye), received)
        assertTrue(conn.isOpen)
        // Five zero bytes form a header with length 0, which the reassembler rejects, so the
        // connection closes with a malformed-frame reason.
        feed.write(byteArrayOf(0, 0, 0, 0, 0))
        feed.flush()
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        assertFalse(conn.isOpen)
        // A second close must not call onClosed again, so closes still holds exactly one reason.
        conn.close("again")
        assertEquals(1, closes.size)
        assertTrue(closes[0].startsWith("malformed frame"))
        // Nothing is queued after close.
        conn.send(Message.Bye)
    }
}
