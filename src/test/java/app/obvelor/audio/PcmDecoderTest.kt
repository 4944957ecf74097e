/*
 * Tests PcmDecoder against Robolectric's ShadowMediaExtractor, which serves the sample bytes
 * registered for a path. It covers decoding a raw track until read returns null, failing on a
 * missing file, and keeping at most two channels.
 */
package app.obvelor.audio

import android.media.MediaFormat
import app.obvelor.TestSupport.app
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PcmDecoderTest {
    @Test
    fun decodesEverySampleOfTheFirstAudioTrackThenEnds() {
        // The file only has to exist, because the samples come from the extractor track registered
        // for its path.
        val file = File(app.filesDir, "tone.raw").apply { writeBytes(ByteArray(1)) }
        // 4000 samples make 2000 stereo frames, stored as raw audio in native byte order.
        val pcm = ShortArray(4000) { (it * 13 - 20_000).toShort() }
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
            .apply { asShortBuffer().put(pcm) }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createAudioFormat("audio/raw", 8_000, 2), bytes)
        PcmDecoder(file).use { dec ->
            assertEquals(8_000, dec.sampleRate)
            var out = ShortArray(0)
            while (true) {
                val chunk = dec.read() ?: break
                assertEquals(2, chunk.channels)
                // frames counts samples per channel, so a chunk of 400 shorts holds 200 frames.
                assertEquals(chunk.pcm.size / 2, chunk.frames)
                out += chunk.pcm
            }
            assertArrayEquals(pcm, out)
            // Once the end is reached, read keeps returning null.
            assertNull(dec.read())
        }
        assertThrows(IOException::class.java) { PcmDecoder(File(app.filesDir, "nothing.raw")) }
    }

    @Test
    fun moreThanTwoChannelsKeepTheFirstTwo() {
        val six = ShortArray(12) { it.toShort() }
        // 12 samples at 6 channels make 2 frames. Keeping channels 0 and 1 of each frame gives 0,
        // 1 and then 6, 7.
        assertArrayEquals(shortArrayOf(0, 1, 6, 7), PcmDecoder.toMaxStereo(six, 2, 6))
        val stereo = shortArrayOf(1, 2)
        // At two channels or fewer, the very same array comes back, not a copy.
        assertSame(stereo, PcmDecoder.toMaxStereo(stereo, 1, 2))
    }
}
