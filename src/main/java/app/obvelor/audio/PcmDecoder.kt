package app.obvelor.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.obvelor.util.Slog
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Decodes the first audio track of one file into interleaved 16-bit PCM,
 * pull-style, one decoder output buffer per chunk.
 */
class PcmDecoder(file: File) : Closeable {
    class Chunk(val pcm: ShortArray, val frames: Int, val channels: Int, val ptsUs: Long)

    private val extractor = MediaExtractor()
    private val codec: MediaCodec
    val mime: String
    val inputFormat: MediaFormat
    /**
     * Replaced by the codec's output format once decoding reports it.
     */
    var sampleRate: Int = 0
        private set
    var channels: Int = 0
        private set
    val durationUs: Long
    /** Time of the first sample in the stream (0 if unknown). */
    private val firstSampleUs: Long
    private val queueBaseUs: Long
    private val info = MediaCodec.BufferInfo()
    private var inputEos = false
    private var outputEos = false
    // Encoder delay in µs: added to seek targets and subtracted from returned PTS.
    private var ptsShiftUs = 0L

    init {
        var created: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            var trackIdx = -1
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    trackIdx = i
                    break
                }
            }
            if (trackIdx < 0) throw IOException("no audio track in ${file.name}")
            extractor.selectTrack(trackIdx)
            val fmt = extractor.getTrackFormat(trackIdx)
            inputFormat = fmt
            mime = fmt.getString(MediaFormat.KEY_MIME)!!
            sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            durationUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                fmt.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            // The shift is the declared "encoder-delay" (in frames) converted to µs at the
            // track's sample rate; it only applies when the stream does not start before 0.
            firstSampleUs = extractor.sampleTime.let { if (it == -1L) 0L else it }
            val encoderDelay =
                if (fmt.containsKey(KEY_ENCODER_DELAY)) fmt.getInteger(KEY_ENCODER_DELAY) else 0
            // Queued PTS are taken relative to queueBaseUs (0, or the negative first sample
            // time) so they stay ≥ 0; returned PTS add the base back.
            queueBaseUs = min(0L, firstSampleUs)
            ptsShiftUs =
                if (firstSampleUs < 0L || encoderDelay <= 0) {
                    0L
                } else {
                    // Integer division truncates. Example: 1024 frames at 44100 Hz gives 23219 µs.
                    encoderDelay * 1_000_000L / sampleRate
                }
            if (encoderDelay > 0 || firstSampleUs < 0L) {
                Slog.d(
                    "Player",
                    "${file.name}: encoder-delay=${encoderDelay} firstSampleUs=$firstSampleUs shiftUs=$ptsShiftUs",
                )
            }

            // Request 16-bit output; fall back to the source format if the codec rejects it.
            val fmtPcm = MediaFormat(fmt)
            fmtPcm.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            codec = MediaCodec.createDecoderByType(mime).also { created = it }
            try {
                codec.configure(fmtPcm, null, null, 0)
            } catch (_: Exception) {
                // reset() returns the codec to the uninitialized state so it can be configured
                // again.
                codec.reset()
                codec.configure(fmt, null, null, 0)
            }
            codec.start()
        } catch (e: Exception) {
            // close() cannot run on a failed constructor, so the codec and the extractor are
            // released here.
            created?.release()
            extractor.release()
            throw if (e is IOException) e else IOException("decoder init failed: ${e.message}", e)
        }
    }

    /** Seek so the next [read] starts at/after [timeUs] (rounds back to keyframe). */
    fun seekTo(timeUs: Long) {
        // The shift is added here because returned PTS subtract it, so chunks land at timeUs.
        // Clamping keeps targets from going before the stream start.
        extractor.seekTo(maxOf(queueBaseUs, timeUs + ptsShiftUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // Flushing drops input and output from the old position. The EOS flags are cleared so
        // read() feeds again.
        codec.flush()
        inputEos = false
        outputEos = false
    }

    /**
     * Stays 16-bit until an output format change reports otherwise.
     */
    private var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT

    /** Decode the next PCM chunk; null at EOS. Blocking briefly. */
    fun read(): Chunk? {
        var startFeed = System.nanoTime()
        while (!outputEos) {
            if (!inputEos) {
                val ii = codec.dequeueInputBuffer(2_000)
                if (ii >= 0) {
                    val buf = codec.getInputBuffer(ii)!!
                    val sz = extractor.readSampleData(buf, 0)
                    if (sz < 0) {
                        codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEos = true
                    } else {
                        val pts =
                            (extractor.sampleTime - queueBaseUs).coerceAtLeast(0L)
                        codec.queueInputBuffer(ii, 0, sz, pts, 0)
                        extractor.advance()
                    }
                    // The stall timer restarts whenever input is accepted or output is consumed.
                    // Three seconds with neither throws.
                    startFeed = System.nanoTime()
                }
            }
            val oi = codec.dequeueOutputBuffer(info, 5_000)
            if (oi >= 0) {
                val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                var chunk: Chunk? = null
                if (info.size > 0) {
                    val out = codec.getOutputBuffer(oi)!!
                    out.position(info.offset)
                    out.limit(info.offset + info.size)
                    // Guards the frame count against dividing by a zero channel count.
                    val ch = channels.coerceAtLeast(1)
                    val shorts =
                        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                            // slice() makes index 0 equal info.offset. The codec writes in native
                            // byte order.
                            val f = out.slice().order(ByteOrder.nativeOrder()).asFloatBuffer()
                            ShortArray(f.remaining()).also { s ->
                                for (i in s.indices) {
                                    // Clamped floats scale by 32767, so -1.0 maps to -32767, not
                                    // -32768.
                                    s[i] = (f[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                                }
                            }
                        } else {
                            val sb16 = out.slice().order(ByteOrder.nativeOrder()).asShortBuffer()
                            ShortArray(sb16.remaining()).also { sb16.get(it) }
                        }
                    chunk =
                        Chunk(
                            shorts,
                            shorts.size / ch,
                            ch,
                            info.presentationTimeUs + queueBaseUs - ptsShiftUs,
                        )
                }
                // The samples are already copied into a ShortArray, so the buffer goes back to the
                // codec before the chunk is returned.
                codec.releaseOutputBuffer(oi, false)
                if (eos) outputEos = true
                // An empty buffer, such as a bare EOS marker, returns nothing. The loop goes on,
                // and after EOS read() returns null.
                if (chunk != null) return chunk
                startFeed = System.nanoTime()
            } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val f = codec.outputFormat
                sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                pcmEncoding =
                    if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    } else {
                        AudioFormat.ENCODING_PCM_16BIT
                    }
                continue
            }
            // Guard against a stalled codec:
            if (System.nanoTime() - startFeed > 3_000_000_000L) throw IOException("decoder stalled")
        }
        return null
    }

    /**
     * Each release is guarded separately so one failure does not skip the rest.
     */
    override fun close() {
        try {
            codec.stop()
        } catch (_: Exception) {}
        try {
            codec.release()
        } catch (_: Exception) {}
        try {
            extractor.release()
        } catch (_: Exception) {}
    }

    companion object {
        private const val KEY_ENCODER_DELAY = "encoder-delay"

        /** Truncate >2ch PCM to stereo by keeping the first two channels of each frame. */
        fun toMaxStereo(
            src: ShortArray,
            frames: Int,
            srcCh: Int,
        ): ShortArray {
            // Returns src itself, not a copy. Example: with 6 channels, frame i keeps src[6i] and
            // src[6i+1].
            if (srcCh <= 2) return src
            val out = ShortArray(frames * 2)
            for (i in 0 until frames) {
                out[i * 2] = src[i * srcCh]
                out[i * 2 + 1] = src[i * srcCh + 1]
            }
            return out
        }
    }
}
