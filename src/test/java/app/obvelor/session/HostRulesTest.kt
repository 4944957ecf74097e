/*
 * Runs a real HostSession against scripted speakers linked over shadowed L2CAP sockets, with one
 * 10,000-byte wav track in the library. The constructor works in order: Bluetooth is made ready,
 * the library is saved and prepared so that the track key exists, and the host is started and
 * confirmed running before any test dials it. Each speaker sends Hello on connect. The tests then
 * script status, have and bye messages and check what the host sends back: chunks, play schedules,
 * volume and refusals.
 */
package app.obvelor.session

import app.obvelor.LinkedAdapter
import app.obvelor.LinkedSocket
import app.obvelor.ScriptedPeer
import app.obvelor.TestSupport
import app.obvelor.TestSupport.adapter
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.library.Library
import app.obvelor.library.LibraryTrack
import app.obvelor.protocol.Message
import app.obvelor.util.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The host's rules, seen from speakers that a test plays over real L2CAP links. */
@Config(shadows = [LinkedAdapter::class, LinkedSocket::class])
@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    /**
     * Each byte is i * 3 truncated to a byte, 10,000 bytes in all, which matches the size and
     * offsets asserted below.
     */
    private val song = File(app.filesDir, "song.wav").apply { writeBytes(ByteArray(10_000) { (it * 3).toByte() }) }
    private val library: Library
    private val host: HostSession
    private val key: String

    init {
        TestSupport.bluetoothReady()
        TestSupport.savedLibrary(app.filesDir, LibraryTrack("t1", "Song", "", 60_000, song.path, "wav", 0))
        library = Library(app)
        // Waits for preparation before reading the key, which the tests require to be non-null.
        waitUntil { library.tracks.value.single().isPrepared }
        key = library.tracks.value.single().trackKey!!
        host = HostSession(app, Settings(app), library, "P")
        host.start()
        waitUntil { host.state.value.running }
    }

    @After
    fun end() = host.end()

    private fun speaker(name: String): ScriptedPeer {
        // Dials the listening server with the highest registered PSM, then introduces itself with
        // a Hello whose id is built from the name.
        val psm = LinkedAdapter.servers.keys.max()
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createInsecureL2capChannel(psm)
        socket.connect()
        return ScriptedPeer(socket).apply { send(Message.Hello("id-$name", name, "android")) }
    }

    private fun status(state: String, bytes: Long = 0) =
        Message.Status(state, key, bytes, song.length(), 1.0, 0)

    @Test
    fun aSpeakerGetsTheTrackInChunksFromTheBytesItHas() {
        host.selectTrack("t1")
        val a = speaker("a")
        waitUntil { a.all<Message.TrackOffer>().isNotEmpty() }
        // Welcome comes first and the group volume second, both before any offer.
        assertEquals(Message.Welcome::class, a.got[0]::class)
        assertEquals(Message.Volume(1.0), a.got[1])
        assertEquals(Message.TrackOffer(key, "Song", "", "wav", 10_000, 60_000), a.all<Message.TrackOffer>().single())
        // A have for a track that was never offered is stale.
        a.send(Message.TrackHave("00000000000000ff", 0), Message.TrackHave(key, 1000))
        waitUntil { a.all<Message.TrackDone>().isNotEmpty() }
        val chunks = a.all<Message.TrackChunk>()
        // Chunks start at the reported 1000 bytes and step by 4096, giving offsets 1000, 5096 and
        // 9192; the last one carries the remaining 808 bytes up to 10,000.
        assertEquals(listOf(1000L, 5096L, 9192L), chunks.map { it.offset })
        // Joined in order, the chunks rebuild the file from byte 1000 to its end, and exactly one
        // TrackDone follows them.
        assertArrayEquals(song.readBytes().copyOfRange(1000, 10_000),
            chunks.fold(ByteArray(0)) { acc, c -> acc + c.data })
        assertEquals(listOf(Message.TrackDone(key)), a.all<Message.TrackDone>())

        // A speaker that already holds more than the file is done at once.
        val b = speaker("b")
        waitUntil { b.all<Message.TrackOffer>().isNotEmpty() }
        b.send(Message.TrackHave(key, 12_000))
        waitUntil { b.all<Message.TrackDone>().isNotEmpty() }
        assertTrue(b.all<Message.TrackChunk>().isEmpty())
    }

    @Test
    fun playWaitsForEverySyncedSpeakerAndLateJoinersGetTheSamePlay() {
        val a = speaker("a")
        val b = speaker("b")
        // Waits until both speakers are registered before scripting their status.
        waitUntil { host.state.value.speakers.count { it.name in setOf("a", "b") } == 2 }
        a.send(status("idle"))
        b.send(status("syncing"))
        waitUntil { host.state.value.speakers.any { it.name == "a" && it.state == "idle" } }
        host.selectTrack("t1")
        // With a idle and b syncing, selecting the track leaves the host waiting for a to report
        // ready.
        waitUntil { host.state.value.mode == HostSession.Mode.WAITING }
        a.send(status("ready", 10_000))
        // A ready status with all 10,000 bytes is enough to start: the host sends Play and
        // switches to PLAYING.
        waitUntil { a.all<Message.Play>().isNotEmpty() && host.state.value.mode == HostSession.Mode.PLAYING }
        val play = a.all<Message.Play>().single()
        assertEquals(0L, play.positionMs)
        // The track starts from position 0, at a time still in the future on the host's nanoTime
        // clock.
        assertTrue(play.startAtHostNs > System.nanoTime())
        // b was still syncing, so nobody waited for it, yet it has the schedule too.
        waitUntil { b.all<Message.Play>().isNotEmpty() }
        assertEquals(listOf(play), b.all<Message.Play>())
        // A late joiner gets the same PLAY once it is ready, and only once.
        val c = speaker("c")
        waitUntil { c.all<Message.TrackOffer>().isNotEmpty() }
        assertTrue(c.all<Message.Play>().isEmpty())
        c.send(status("ready", 10_000))
        waitUntil { c.all<Message.Play>().isNotEmpty() }
        c.send(status("ready", 10_000))
        // The pause gives a duplicate Play time to arrive before the test asserts there is none.
        Thread.sleep(300)
        assertEquals(listOf(play), c.all<Message.Play>())

        // A seek re-sends PLAY, kept half a second before the end.
        host.seekTo(59_900)
        waitUntil { a.all<Message.Play>().size == 2 }
        // 59,900 on a 60,000 ms track is clamped to 60,000 - 500 = 59,500.
        assertEquals(59_500L, a.all<Message.Play>().last().positionMs)

        host.togglePlayPause()
        // The pause reaches every speaker, the late joiner included.
        waitUntil { listOf(a, b, c).all { it.all<Message.Pause>().isNotEmpty() } }
        a.send(Message.Bye)
        // A Bye removes the speaker from the host's list.
        waitUntil { host.state.value.speakers.none { it.name == "a" } }
    }

    @Test
    fun groupVolumeMovesAreSentOnceWithTheLastValue() {
        val a = speaker("a")
        waitUntil { a.all<Message.Volume>().isNotEmpty() }
        // Three changes in quick succession.
        for (v in listOf(0.9f, 0.7f, 0.5f)) host.setVolume(v)
        waitUntil { a.all<Message.Volume>().size > 1 }
        Thread.sleep(300)
        // Only the initial 1.0 and the final 0.5 reach the speaker, and the 300 ms sleep gives any
        // extra send time to show up. The last value is also saved in Settings.
        assertEquals(listOf(Message.Volume(1.0), Message.Volume(0.5)), a.all<Message.Volume>())
        assertEquals(0.5f, Settings(app).groupVolume)
    }

    @Test
    fun theEighthSpeakerIsTurnedAway() {
        val seven = (1..7).map { speaker("s$it") }
        // Seven remote speakers bring the host's list to eight entries, so the list holds one
        // entry besides them.
        waitUntil { host.state.value.speakers.size == 8 }
        val eighth = speaker("late")
        waitUntil { eighth.got.isNotEmpty() }
        // The newcomer receives only Bye, and the seven connected speakers stay open.
        assertEquals(listOf<Message>(Message.Bye), eighth.got)
        assertTrue(seven.all { it.closed == null })
    }
}
