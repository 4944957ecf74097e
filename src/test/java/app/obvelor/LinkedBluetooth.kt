// Stand-in (tests only): the radio linking a host and a speaker in one JVM; named in README.md.
package app.obvelor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import app.obvelor.protocol.Codec
import app.obvelor.protocol.Message
import app.obvelor.protocol.StreamReassembler
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/**
 * Test-side glue that links a host's L2CAP server and a speaker's L2CAP client in one JVM, as the
 * radio would: L2CAP servers get PSMs from 0x80, and a client's connect() reaches the server
 * listening on its PSM. Every frame that crosses is also decoded into [wire].
 */
@Implements(BluetoothAdapter::class)
class LinkedAdapter : ShadowBluetoothAdapter() {
    @Implementation
    public override fun listenUsingInsecureL2capChannel(): BluetoothServerSocket {
        val socket = super.listenUsingInsecureL2capChannel()
        val psm = nextPsm.getAndIncrement()
        ReflectionHelpers.setField(socket, "mChannel", psm)
        servers[psm] = socket
        return socket
    }

    companion object {
        val servers = ConcurrentHashMap<Int, BluetoothServerSocket>()
        private val nextPsm = AtomicInteger(0x80)
    }
}

@Implements(BluetoothSocket::class)
class LinkedSocket : ShadowBluetoothSocket() {
    @RealObject
    private lateinit var real: BluetoothSocket
    private var input: InputStream? = null
    private var output: OutputStream? = null

    @Implementation
    public override fun connect() {
        val psm = ReflectionHelpers.getField<Int>(real, "mPort")
        if (psm <= 0) return // the server's side, which accept() connects
        val server = LinkedAdapter.servers[psm] ?: throw IOException("nothing listens on PSM $psm")
        val toServer = Pipe()
        val toClient = Pipe()
        input = toClient.input
        output = toServer.output
        val peer = Shadow.extract<ShadowBluetoothServerSocket>(server).deviceConnected(real.remoteDevice)
        Shadow.extract<LinkedSocket>(peer).apply { input = toServer.input; output = toClient.output }
    }

    // The server side's streams are set just after accept() has handed it over.
    @Implementation
    public override fun getInputStream(): InputStream = waitFor { input } ?: super.getInputStream()

    @Implementation
    public override fun getOutputStream(): OutputStream = waitFor { output } ?: super.getOutputStream()

    private fun <T> waitFor(get: () -> T?): T? {
        repeat(100) { get()?.let { return it }; Thread.sleep(10) }
        return null
    }

    /** One direction of a link: writes are queued for the reader, and logged. */
    private class Pipe {
        private val queue = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var pos = 0
        private val log = StreamReassembler { type, buf, off, len ->
            Codec.decode(type, buf, off, len)?.let { wire.add(it) }
        }

        val input = object : InputStream() {
            override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (pos == current.size) { current = queue.take(); pos = 0 }
                val n = minOf(len, current.size - pos)
                System.arraycopy(current, pos, b, off, n)
                pos += n
                return n
            }
        }

        val output = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            @Synchronized
            override fun write(b: ByteArray, off: Int, len: Int) {
                log.feed(b, off, len)
                queue.put(b.copyOfRange(off, off + len))
            }
        }
    }

    companion object {
        val wire: MutableList<Message> = Collections.synchronizedList(mutableListOf())
    }
}
