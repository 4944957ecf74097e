/*
 * Runs a real SpeakerSession against a scripted host. A shadowed device exposes the party GATT
 * service with the PSM and info characteristics, the speaker connects over L2CAP to a server the
 * test owns, and the accepted socket becomes a ScriptedPeer. Setup is sequential: the GATT
 * connection is simulated only after the speaker has opened one, the peer exists only once accept
 * returns, and tests begin only after Hello, Welcome, the CONNECTED phase and an idle status. Each
 * test then scripts offers, chunks and commands and checks the speaker's have and status replies
 * and its cache file.
 */
package app.obvelor.session

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import app.obvelor.LinkedAdapter
import app.obvelor.LinkedSocket
import app.obvelor.ScriptedPeer
import app.obvelor.TestSupport
import app.obvelor.TestSupport.adapter
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.ble.HostServer
import app.obvelor.ble.SpeakerClient
import app.obvelor.protocol.Message
import app.obvelor.protocol.TrackKey
import app.obvelor.util.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The speaker's rules, seen from a host that a test plays over a real GATT read and L2CAP link. */
@Config(shadows = [LinkedAdapter::class, LinkedSocket::class])
@RunWith(RobolectricTestRunner::class)
class SpeakerRulesTest {
    private val song = ByteArray(10_000) { (it * 5).toByte() }
    /**
     * The key is computed from the song bytes, so it matches the file the speaker rebuilds.
     */
    private val key = TrackKey.ofBytes(song)
    /**
     * The cache path the speaker is expected to write, named after the key.
     */
    private val cached = File(app.cacheDir, "tracks/$key.m4a")
    private val speaker: SpeakerSession
    private val host: ScriptedPeer

    init {
        TestSupport.bluetoothReady()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val server = adapter.listenUsingInsecureL2capChannel()
        TestSupport.partyServiceOn(device, mapOf(HostServer.PSM_CHAR to HostServer.psmBytes(server.psm),
            HostServer.INFO_CHAR to HostServer.infoJson("Scripted party")))
        var accepted: BluetoothSocket? = null
        // accept blocks, so it runs on its own thread while the speaker connects.
        Thread { accepted = server.accept() }.start()
        cached.parentFile!!.mkdirs()
        // Starting with no cached copy makes the first have report 0.
        cached.delete()

        speaker = SpeakerSession(app, Settings(app), SpeakerClient(app))
        speaker.connect(SpeakerClient.FoundHost(device.address, "Scripted", -40, 0, device))
        waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // Reports the GATT link as connected; the L2CAP connection is awaited only after this.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitUntil { accepted != null }
        host = ScriptedPeer(accepted!!)
        waitUntil { host.all<Message.Hello>().isNotEmpty() }
        host.send(Message.Welcome("h", "Scripted party"))
        waitUntil { speaker.state.value.phase == SpeakerSession.Phase.CONNECTED }
        waitUntil { lastStatus()?.state == "idle" }
    }

    @After
    fun close() = speaker.close()

    private fun lastStatus() = host.all<Message.Status>().lastOrNull()

    private fun offer() = host.send(Message.TrackOffer(key, "Song", "Band", "m4a", 10_000, 60_000))

    private fun chunk(from: Int, to: Int) = Message.TrackChunk(key, from.toLong(), song.copyOfRange(from, to))

    @Test
    fun aTrackIsReadyOnlyWhenEveryByteArrivedInOrder() {
        assertEquals("Scripted party", speaker.state.value.partyName)
        offer()
        waitUntil { host.all<Message.TrackHave>().isNotEmpty() }
        // With nothing cached, the speaker asks for the track from byte 0.
        assertEquals(Message.TrackHave(key, 0), host.all<Message.TrackHave>().single())
        // A gap, and a chunk past the offered size, are ignored; DONE with bytes missing waits.
        host.send(chunk(4096, 8192), chunk(0, 4096), Message.TrackChunk(key, 4096, ByteArray(8000)),
            Message.TrackDone(key))
        // Of the four messages, only chunk(0, 4096) is kept. The 8000-byte chunk at 4096 would end
        // at 12,096, past the offered 10,000, and after DONE the status stays loading with 4096 of
        // 10,000 bytes.
        waitUntil { lastStatus()?.let { it.state == "loading" && it.bytes == 4096L } == true }
        // The next chunk starts at 2000, inside the 4096 bytes already held, and runs to the end.
        // Its overlap carries the same song bytes, so the cached file matches the song exactly.
        host.send(chunk(2000, 10_000), Message.TrackDone(key))
        waitUntil { lastStatus()?.state == "ready" }
        assertArrayEquals(song, cached.readBytes())
        // Progress reaches 1 once every byte is in.
        waitUntil { speaker.state.value.downloadProgress == 1f }
        assertEquals("Song", speaker.state.value.title)
    }

    @Test
    fun aCachedFileResumesOrStartsAgainWhenItCannotMatch() {
        // A 3000-byte prefix is resumed, so the have reports 3000.
        cached.writeBytes(song.copyOf(3000))
        offer()
        waitUntil { host.all<Message.TrackHave>().isNotEmpty() }
        assertEquals(3000L, host.all<Message.TrackHave>().last().bytes)
        // A cached file of 20,000 bytes, larger than the offered 10,000, is not resumed, and the
        // have reports 0.
        cached.writeBytes(song + song)
        offer()
        waitUntil { host.all<Message.TrackHave>().size == 2 }
        assertEquals(0L, host.all<Message.TrackHave>().last().bytes)
        // A cached file of exactly the offered size reports 10,000 and turns ready without any
        // chunk being sent.
        cached.writeBytes(song)
        offer()
        waitUntil { host.all<Message.TrackHave>().size == 3 }
        assertEquals(10_000L, host.all<Message.TrackHave>().last().bytes)
        waitUntil { lastStatus()?.state == "ready" }
    }

    @Test
    fun playWaitsForTheDownloadStopIdlesAndByeDisconnects() {
        offer()
        // Play for one second ahead arrives before any byte, so the speaker reports loading until
        // the full chunk comes in.
        host.send(Message.Play(key, System.nanoTime() + 1_000_000_000L, 0))
        waitUntil { lastStatus()?.state == "loading" }
        host.send(chunk(0, 10_000))
        waitUntil { lastStatus()?.state == "playing" }
        // Stop returns the speaker to idle, and Bye disconnects without recording an error.
        host.send(Message.Stop)
        waitUntil { lastStatus()?.state == "idle" }
        host.send(Message.Bye)
        waitUntil { speaker.state.value.phase == SpeakerSession.Phase.DISCONNECTED }
        assertEquals(null, speaker.state.value.error)
    }
}
