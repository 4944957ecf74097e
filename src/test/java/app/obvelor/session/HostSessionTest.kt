/*
 * Plays a two-track library on a host with no speakers and checks that it moves from the first
 * track to the second, then stops with the second still current.
 */
package app.obvelor.session

import app.obvelor.TestSupport
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.library.Library
import app.obvelor.library.LibraryTrack
import app.obvelor.util.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostSessionTest {
    @Test
    fun theHostAdvancesAtTheEndOfEachTrackThenStops() {
        TestSupport.bluetoothReady()
        val songs = listOf("a", "b").map { id ->
            File(app.filesDir, "$id.wav").apply { writeBytes(ByteArray(2000) { (it + id[0].code).toByte() }) }
        }
        TestSupport.savedLibrary(app.filesDir, *songs.map {
            // Each entry has a duration of 100 ms, so each track ends a few seconds after it
            // starts.
            LibraryTrack(it.nameWithoutExtension, it.name, "", 100, it.path, "wav", 0)
        }.toTypedArray())
        val library = Library(app)
        waitUntil { library.tracks.value.all { it.isPrepared } }
        val host = HostSession(app, Settings(app), library, "P")
        host.start()
        host.selectTrack("a")
        // Alone, the host starts at once; nothing reports an end here, so the host's tick ends
        // the track 3 s after its last sample.
        waitUntil { host.state.value.mode == HostSession.Mode.PLAYING }
        assertEquals("a", host.state.value.currentId)
        // Waits up to 8 s to allow for the 3 s gap after a track's end.
        waitUntil(8_000) { host.state.value.currentId == "b" && host.state.value.mode == HostSession.Mode.PLAYING }
        waitUntil(8_000) { host.state.value.mode == HostSession.Mode.STOPPED }
        assertEquals("b", host.state.value.currentId)
        host.end()
    }
}
