/*
 * Checks how Library prepares saved tracks in the background and how removing one cleans up after
 * it. An ogg that the shadowed MediaExtractor can decode is transcoded into a separate m4a wire
 * file. A wav with no extractor track is sent unchanged, a text file is marked unsupported, and
 * one saved entry points at a file that never exists.
 */
package app.obvelor.library

import android.media.MediaFormat
import app.obvelor.TestSupport
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.protocol.TrackKey
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private fun source(name: String, size: Int) =
        File(app.filesDir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    private fun saved(vararg files: File) = TestSupport.savedLibrary(app.filesDir, *files.map {
        LibraryTrack(it.name, it.nameWithoutExtension, "", 1000, it.path, it.extension, 0)
    }.toTypedArray())

    @Test
    fun preparingTranscodesFallsBackOrFails() {
        val decodable = source("a.ogg", 4096)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(decodable.path),
            MediaFormat.createAudioFormat("audio/raw", 44_100, 2), decodable.readBytes())
        val wav = source("b.wav", 3000)
        val text = source("c.txt", 100)
        saved(decodable, wav, text, File(app.filesDir, "gone.mp3"))
        val lib = Library(app)
        waitUntil {
            // Done when nothing is pending and each track is either prepared or carries an error.
            lib.preparing.value.isEmpty() && lib.tracks.value.all { it.isPrepared || it.error != null }
        }
        val (a, b, c) = lib.tracks.value
        assertEquals("m4a", a.wireExt)
        assertTrue(a.wirePath != decodable.path && a.size > 0)
        // The key comes from the transcoded wire file, not from the source file.
        assertEquals(TrackKey.ofFile(a.wireFile!!), a.trackKey)
        // An undecodable wav is sent as it is.
        assertEquals(wav.path, b.wirePath)
        assertEquals(TrackKey.ofFile(wav), b.trackKey)
        assertEquals("Unsupported format", c.error)
        assertNull(c.trackKey)

        lib.remove(a.id)
        // Removal is expected to delete both the wire file and the source. A fresh Library then
        // lists neither the removed track nor the entry whose file never existed.
        waitUntil { !a.wireFile!!.exists() && !decodable.exists() }
        assertEquals(listOf("b.wav", "c.txt"), Library(app).tracks.value.map { it.id })
    }
}
