package app.obvelor.ble

import app.obvelor.protocol.Codec
import app.obvelor.protocol.Message
import app.obvelor.protocol.ProtocolException
import app.obvelor.protocol.StreamReassembler
import app.obvelor.util.Slog
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * Threading contract:
 *  - reader thread: reads the stream, reassembles, dispatches to Listener
 *  - writer thread — the ONLY writer of the stream: takes control-queue items first,
 *      then bulk-queue items, then polls the BulkSource when both queues are empty.
 *  - callers: enqueue messages or request shutdown from their own threads.
 */
class Connection(
    val label: String,
    private val input: InputStream,
    private val output: OutputStream,
    private val closer: Closeable,
    private val listener: Listener,
    /** Timestamp source for received messages (nanoseconds by default). */
    private val clock: () -> Long = System::nanoTime
) {

    /**
     * onMessage runs on the reader thread. onClosed runs on whichever thread first calls close.
     */
    interface Listener {
        fun onMessage(conn: Connection, msg: Message, parsedAtNs: Long)
        fun onClosed(conn: Connection, reason: String)
    }

    /**
     * Called on the writer thread when the control and bulk queues are empty. Return
     * the next frame to write or null if nothing is sendable right now.
     */
    interface BulkSource {
        fun next(): Outgoing?
    }

    /**
     * Setting a source wakes the writer so it is polled at once rather than after the idle wait.
     */
    @Volatile var bulkSource: BulkSource? = null
        set(value) { field = value; wakeWriter() }

    /** Total bytes written to the stream by this connection (monotonic). */
    @Volatile var bytesWritten: Long = 0
        private set

    /** Owner-attached identity. */
    @Volatile var tag: Any? = null

    private val lock = Object()
    private val control = ArrayDeque<Outgoing>()
    private val bulk = ArrayDeque<Outgoing>()
    private val open = AtomicBoolean(true)
    private val closedNotified = AtomicBoolean(false)
    /**
     * Set by wakeWriter and cleared just before the source is polled. A wake arriving during
     * BulkSource.next() therefore skips the next idle wait.
     */
    private var bulkWake = false

    /** A named frame; [encode] is invoked on the writer thread. */
    class Outgoing(val name: String, val encode: () -> ByteArray) {
        companion object {
            fun of(msg: Message): Outgoing {
                val bytes = Codec.encode(msg)
                // Encoding happens here on the caller's thread. The writer reuses the same bytes.
                return Outgoing(msg.javaClass.simpleName) { bytes }
            }
        }
    }

    val isOpen: Boolean get() = open.get()

    private val reader = Thread({ readLoop() }, "ss-read-$label")

    private val writer = Thread({ writeLoop() }, "ss-write-$label")

    fun start() {
        reader.isDaemon = true
        writer.isDaemon = true
        writer.priority = Thread.MAX_PRIORITY
        reader.priority = Thread.MAX_PRIORITY
        reader.start()
        writer.start()
    }

    /** Encodes now; queued as control or bulk according to [Message.isControl]. */
    fun send(msg: Message) = enqueue(msg.isControl, Outgoing.of(msg))

    /**
     * Send where building the message is deferred to the writer thread.
     * Always queued as a control item.
     */
    fun sendLazy(name: String, build: () -> Message) =
        enqueue(true, Outgoing(name) { Codec.encode(build()) })

    private fun enqueue(isControl: Boolean, out: Outgoing) {
        // After close, enqueued messages are silently dropped.
        if (!open.get()) return
        synchronized(lock) {
            (if (isControl) control else bulk).addLast(out)
            lock.notifyAll()
        }
    }

    /** Wake the writer when the bulk source may have new data. */
    fun wakeWriter() { synchronized(lock) { bulkWake = true; lock.notifyAll() } }

    fun close(reason: String) {
        // The close side effects run once, and onClosed fires at most once even if the reader, the
        // writer and a caller all close concurrently.
        if (open.compareAndSet(true, false)) {
            Slog.i("BLE", "$label closing: $reason")
            try { closer.close() } catch (_: Exception) {}
            // This wakes a writer blocked in lock.wait so it sees open == false.
            synchronized(lock) { lock.notifyAll() }
        }
        if (closedNotified.compareAndSet(false, true)) {
            try { listener.onClosed(this, reason) } catch (t: Throwable) {
                Slog.e("BLE", "$label onClosed threw", t)
            }
        }
    }

    /**
     * Polite shutdown: queue Bye, wait up to [waitMs] for the control queue to
     * drain, then close.
     */
    fun sayByeAndClose(reason: String, waitMs: Long = 300) {
        if (!open.get()) return
        send(Message.Bye)
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            // Only the control queue is awaited; bulk items may still be pending at close.
            val empty = synchronized(lock) { control.isEmpty() }
            if (empty) break
            Thread.sleep(10)
        }
        // An empty queue means the writer has taken the item, not that it has written it. This
        // pause gives that write time to finish.
        Thread.sleep(30)
        close(reason)
    }

    private fun readLoop() {
        val reassembler = StreamReassembler { type, payload, offset, length ->
            val msg = Codec.decode(type, payload, offset, length)
            // The timestamp is taken before the listener runs, so handling delay is not included.
            val now = clock()   // stamp at decode, before any handling delay
            if (msg == null) {
                // Undecodable type: logged and dropped, connection stays open.
                Slog.d("BLE", "$label ignoring unknown type 0x${Integer.toHexString(type)} " +
                        "($length bytes)")
            } else {
                listener.onMessage(this, msg, now)
            }
        }
        val buf = ByteArray(16384)
        try {
            while (open.get()) {
                val n = input.read(buf)
                if (n < 0) { close("stream EOF"); return }
                if (n == 0) continue
                // Listener exceptions propagate out of feed and close the connection through the
                // catch blocks below.
                reassembler.feed(buf, 0, n)  // listener exceptions propagate and close the connection
            }
        } catch (e: ProtocolException) {
            Slog.w("BLE", "$label malformed frame: ${e.message}")
            close("malformed frame: ${e.message}")
        } catch (e: IOException) {
            close("read error: ${e.message}")
        } catch (t: Throwable) {
            Slog.e("BLE", "$label reader crashed", t)
            close("reader error: ${t.message}")
        }
    }

    /** Writer thread: control first, then queued bulk, then the [bulkSource]; waits up to 250 ms when idle. */
    private fun nextOutgoing(): Outgoing? {
        while (open.get()) {
            synchronized(lock) {
                control.removeFirstOrNull()?.let { return it }
                bulk.removeFirstOrNull()?.let { return it }
                bulkWake = false
            }
            val src = bulkSource
            if (src != null) src.next()?.let { return it }
            synchronized(lock) {
                // Conditions are rechecked under the lock so a notify sent after the poll is not
                // missed. The 250 ms bound still polls a source that never calls wakeWriter.
                if (control.isEmpty() && bulk.isEmpty() && !bulkWake && open.get()) {
                    lock.wait(250)
                }
            }
        }
        return null
    }

    private fun writeLoop() {
        try {
            while (open.get()) {
                // This is null only once the connection is closed.
                val out = nextOutgoing() ?: return
                val bytes = out.encode()
                output.write(bytes)
                output.flush()
                // Only the writer thread updates this, so the non-atomic += is not racy. Other
                // threads read it through @Volatile.
                bytesWritten += bytes.size
            }
        } catch (e: IOException) {
            close("write error: ${e.message}")
        } catch (t: Throwable) {
            Slog.e("BLE", "$label writer crashed", t)
            close("writer error: ${t.message}")
        }
    }
}
