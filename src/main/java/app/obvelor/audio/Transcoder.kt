/*
 * Converts an audio file to AAC-LC in an MPEG-4 file. PcmDecoder chunks are copied into encoder
 * input buffers as whole frames of at most two channels, and each buffer is stamped with a
 * timestamp derived from the frames queued so far. Each loop pass fills at most one input buffer,
 * then drains every ready encoder output into a muxer. The muxer writes to a ".part" file beside
 * the target, and the muxer only starts once the encoder reports its output format. When the
 * end-of-stream output arrives, the part file is renamed over the target; any throwable deletes it
 * and returns false.
 */
package app.obvelor.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import app.obvelor.util.Slog
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

/**
 * Transcodes any audio that [PcmDecoder] can decode to AAC-LC in an MPEG-4
 * container using MediaCodec. Channel layout is preserved up to stereo; mono
 * stays mono.
 */
object Transcoder {
    /** AAC bitrate in bits per second. */
    const val BITRATE = 96_000
    private const val AAC_MIME = "audio/mp4a-latm"
    private const val TIMEOUT_US = 10_000L

    /**
     * Transcode [src] (decode via [PcmDecoder]) → [dst] (AAC/M4A). Output keeps channels ≤2. Returns true on success;
     * on any failure the partial file is removed and false is returned.
     */
    fun transcode(src: File, dst: File): Boolean {
        // The temporary file sits in the target's directory, so the final rename does not cross
        // directories; any leftover file from an earlier run is deleted first.
        val tmp = File(dst.parentFile, dst.name + ".part")
        tmp.delete()
        val t0 = System.currentTimeMillis()
        var enc: MediaCodec? = null
        var decoder: PcmDecoder? = null
        var mux: MediaMuxer? = null
        var muxerStarted = false
        try {
            decoder = PcmDecoder(src)
            // The first chunk is read before the encoder is configured because it fixes the
            // channel count; a source with no chunks fails here.
            val first = decoder.read() ?: throw IOException("empty audio")
            val rate = decoder.sampleRate
            // For example, a 6-channel source gives 2, and mono gives 1; every later chunk must
            // reduce to the same count.
            val encCh = minOf(first.channels, 2) // preserve layout ≤ stereo; mono stays mono

            val fmt = MediaFormat.createAudioFormat(AAC_MIME, rate, encCh).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                // Sets the largest input buffer size requested from the encoder.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
            }
            enc = MediaCodec.createEncoderByType(AAC_MIME)
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            mux = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Feed source chunk-by-chunk (not the whole track in RAM); carry a partial chunk across input buffers.
            var cur: ShortArray? = PcmDecoder.toMaxStereo(first.pcm, first.frames, first.channels)
            // Index of the next unread short in cur, so a chunk that is larger than one input
            // buffer continues in the next buffer.
            var curPos = 0
            var srcEof = false    // decoder has no more chunks
            var eosQueued = false // EOS flag has been queued to the encoder
            val info = MediaCodec.BufferInfo()
            // For example, at 44100 Hz, after 44100 frames the next pts is 1_000_000 µs.
            var frames = 0L       // frames queued so far → pts
            var track = -1

            while (true) {
                if (!eosQueued) {
                    val ii = enc.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val buf = enc.getInputBuffer(ii)!!
                        buf.clear()
                        // Samples are written as native-order 16-bit shorts, so byte sizes are
                        // twice the short counts.
                        val sb = buf.order(ByteOrder.nativeOrder()).asShortBuffer()
                        var filled = 0 // shorts written into this input buffer
                        while (sb.hasRemaining()) {
                            // When the current chunk is used up, fetch the next one; decoder EOF
                            // leaves cur null and ends filling for this buffer.
                            if (cur == null || curPos >= cur.size) {
                                if (srcEof) break
                                val n = decoder.read()
                                if (n == null) {
                                    srcEof = true; cur = null; break
                                }
                                val ch = minOf(n.channels, 2)
                                // A layout change mid-stream cannot be encoded with the configured
                                // format, so it aborts the transcode.
                                if (ch != encCh) throw IOException("channel layout changed")
                                cur = PcmDecoder.toMaxStereo(n.pcm, n.frames, n.channels); curPos = 0
                                continue
                            }
                            // copy whole frames only (frame = encCh shorts)
                            val avail = minOf(sb.remaining() / encCh * encCh, cur.size - curPos)
                            // For example, 4097 free shorts in stereo round down to 4096, so a
                            // frame is never split across buffers.
                            if (avail > 0) {
                                sb.put(cur, curPos, avail); curPos += avail; filled += avail
                            } else break
                        }
                        val pts = frames * 1_000_000L / rate
                        frames += filled / encCh
                        // The end-of-stream flag rides on the buffer that holds the last samples;
                        // that buffer can be empty if the source ended exactly at a buffer
                        // boundary.
                        val done = srcEof && (cur == null || curPos >= cur.size)
                        enc.queueInputBuffer(ii, 0, filled * 2, pts,
                            if (done) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        if (done) eosQueued = true
                    }
                }
                var oi = enc.dequeueOutputBuffer(info, TIMEOUT_US)
                // After one waiting dequeue, outputs are drained without waiting until none
                // remain; other negative codes match no branch and are skipped.
                while (oi != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    when {
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The track is added only on format change, so a second change cannot
                            // be honoured.
                            if (muxerStarted) throw IOException("encoder format changed twice")
                            track = mux!!.addTrack(enc.outputFormat); mux.start(); muxerStarted = true
                        }
                        oi >= 0 -> {
                            val obuf = enc.getOutputBuffer(oi)!!
                            // Codec-config buffers are not written as samples; the track format
                            // already carries them.
                            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                            if (info.size > 0) {
                                if (!muxerStarted) throw IOException("muxer not started")
                                obuf.position(info.offset); obuf.limit(info.offset + info.size)
                                mux!!.writeSampleData(track, obuf, info)
                            }
                            enc.releaseOutputBuffer(oi, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                // Nulling mux and clearing muxerStarted stops the finally block
                                // from stopping or releasing it again.
                                mux!!.stop(); mux.release(); mux = null; muxerStarted = false
                                if (tmp.length() <= 0) throw IOException("empty output")
                                if (dst.exists()) dst.delete()
                                if (!tmp.renameTo(dst)) throw IOException("rename failed")
                                Slog.i(
                                    "Transfer",
                                    "transcoded ${src.name} (${src.length()} B) → ${dst.name} " +
                                        "(${dst.length()} B, ${rate}Hz ${encCh}ch) in ${System.currentTimeMillis() - t0} ms"
                                )
                                return true
                            }
                        }
                    }
                    oi = enc.dequeueOutputBuffer(info, 0)
                }
            }
        } catch (e: Throwable) {
            // This catches everything, including decoder errors and the IOExceptions thrown above,
            // and the partial file is removed.
            Slog.w("Transfer", "transcode failed for ${src.name}: ${e.message}")
            tmp.delete()
            return false
        } finally {
            // Cleanup calls are wrapped individually so that one failing step does not skip the
            // remaining releases.
            if (muxerStarted) try { mux!!.stop() } catch (_: Exception) {}
            if (mux != null) try { mux.release() } catch (_: Exception) {}
            if (enc != null) try { enc.stop() } catch (_: Exception) {}
            if (enc != null) try { enc.release() } catch (_: Exception) {}
            decoder?.close()
        }
    }
}
