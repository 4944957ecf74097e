/*
 * Plays the far end of a Connection in tests. It starts reading as soon as it is built, stores
 * every message except PING in got, answers each PING with a PONG, and keeps the close reason.
 */
package app.obvelor

import android.bluetooth.BluetoothSocket
import app.obvelor.ble.Connection
import app.obvelor.protocol.Message
import java.util.concurrent.CopyOnWriteArrayList

/** The far end of a link, played by a test: it records what arrives and answers every PING. */
class ScriptedPeer(socket: BluetoothSocket) : Connection.Listener {
    val got = CopyOnWriteArrayList<Message>()
    @Volatile var closed: String? = null
    val conn = Connection("peer", socket.inputStream, socket.outputStream, socket, this)

    init {
        conn.start()
    }

    override fun onMessage(conn: Connection, msg: Message, parsedAtNs: Long) {
        // The PONG carries back the ping's seq and t1, plus two local times: when the PING was
        // parsed and just before sending. PINGs never appear in got.
        if (msg is Message.Ping) conn.send(Message.Pong(msg.seq, msg.t1, parsedAtNs, System.nanoTime()))
        else got.add(msg)
    }

    override fun onClosed(conn: Connection, reason: String) {
        closed = reason
    }

    inline fun <reified T : Message> all(): List<T> = got.filterIsInstance<T>()

    fun send(vararg messages: Message) = messages.forEach { conn.send(it) }
}
