package app.obvelor.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import app.obvelor.protocol.Schedule
import app.obvelor.util.Slog
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Android audio playback. Decodes a track and renders it so that its media position follows the
 * shared schedule (start host time, start position, clock offset and [delayMs]).
 *
 * Uses [AudioTrack] in MODE_STREAM with non-blocking writes and tracks consumption with polled
 * [AudioTimestamp] (framePosition ↔ nanoTime), falling back to the playback head. Drift is
 * corrected per [DriftPolicy]: fine = duplicate/drop one frame per block; hard = insert silence
 * or skip media frames.
 */
class SyncPlayer(
    private val label: String,
) {
    /** Clock offset (ns) from sync. Returns null until sync has converged (waited on). */
    @Volatile var offsetProvider: () -> Long? = { 0L }

    /** Called with the track key when a track plays to its natural end. */
    @Volatile var onEnded: ((trackKey: String) -> Unit)? = null

    /**
     * Fatal playback failure (decoder/codec/AudioTrack error). Called on the player thread.
     * Not fired for a cancelled job ([stop]/[release]).
     */
    @Volatile var onError: ((trackKey: String, reason: String) -> Unit)? = null

    /** Group-master volume, linear [0,1]. */
    @Volatile private var groupVolume = 1.0f

    /**
     * Per-device calibration trim (ms, positive = delay) applied to the schedule. Read on every
     * position calculation, so a change retimes immediately.
     */
    @Volatile var delayMs: Int = 0

    /** Result of the most recent drift measurement (ms). */
    @Volatile var lastErrorMs = 0.0
        private set

    /** Request of the running job, if any. */
    val current: Request? get() = synchronized(lock) { job?.req }

    private var job: Job? = null
    private val lock = Any()

    @Volatile private var localVolume = 1.0f   // local fader (linear)

    /** Play [req] (previous one stopped). */
    fun play(req: Request) { synchronized(lock) { job?.cancel(); job = Job(req).also { it.start() } } }

    /** Stop the current job; leaves [delayMs] untouched. */
    fun stop() { synchronized(lock) { job?.cancel(); job = null } }

    /**
     * Live group-master and local-fader volumes. Both are clamped to [0,1], then the effective
     * value (group × local) drives the AudioTrack. Takes effect immediately.
     */
    fun setVolumes(group: Float, local: Float) {
        groupVolume = group.coerceIn(0f, 1f)
        localVolume = local.coerceIn(0f, 1f)
        synchronized(lock) { job?.applyVolume() }
    }

    fun release() { stop() }

    /** One playback run. Threads off the player so writes never block the caller. */
    private inner class Job(val req: Request) : Thread("ss-player-$label") {
        @Volatile private var cancelled = false
        @Volatile private var track: AudioTrack? = null
        private lateinit var dec: PcmDecoder

        fun cancel() { cancelled = true; try { track?.pause() } catch (_: Exception) {} }

        /** Apply (group × local) to the live track — callable from any thread mid-playback. */
        fun applyVolume() {
            val t = track ?: return
            try { t.setVolume(groupVolume * localVolume) } catch (_: Exception) {}
        }

        // track format (discovered from decoder)
        private var channels = 2
        private var sampleRate = 44100

        // write state
        private var written = 0L               // frames handed to AudioTrack
        private var nextMedia = 0L             // next media frame to be written
        private var pcm = ShortArray(0); private var pcmFrames = 0; private var pcmPos = 0
        private var eos = false

        /** Last known offset (ns); used while [offsetProvider] returns null. */
        private var lastOffset: Long? = null
        private fun offset(): Long = (offsetProvider() ?: lastOffset ?: 0L).also { lastOffset = it }

        /** Media frame that should be playing at local nanotime [t]. */
        private fun desiredFrame(t: Long): Long = Schedule.mediaFrameAt(
            t, req.startAtHostNs, req.positionMs, offset(), delayMs, sampleRate)

        override fun run() {
            // Latency-sensitive audio: raise the playback-thread priority (best-effort).
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) }
            catch (_: Throwable) { /* best-effort */ }
            var done = false
            try {
                done = playInternal()
            } catch (e: Exception) {
                if (!cancelled) {
                    Slog.e("Player", "$label playback failed for ${req.trackKey}", e)
                    onError?.invoke(req.trackKey, e.message ?: e::class.java.simpleName)
                }
            } finally { releaseTrack() }
            if (done && !cancelled) {
                Slog.i("Player", "$label reached end of ${req.trackKey}")
                onEnded?.invoke(req.trackKey)
            }
        }

        private fun releaseTrack() {
            track?.let { try { it.pause(); it.flush(); it.release() } catch (_: Exception) {} }
            track = null
            if (this::dec.isInitialized) dec.close()
        }

        /** Returns true if the whole file was played (natural end), false if cancelled or not synced in time. */
        private fun playInternal(): Boolean {
            // Wait for clock sync. 15 s budget.
            val waitEnd = System.nanoTime() + 15_000_000_000L
            while (offsetProvider() == null) {
                if (cancelled || System.nanoTime() > waitEnd) return false
                Thread.sleep(50)
            }
            lastOffset = offsetProvider()

            dec = PcmDecoder(req.file)
            sampleRate = dec.sampleRate

            // Seek ahead only if armed late — never start before media start P.
            val nowBase = System.nanoTime() + 400_000_000L
            val skipTo = Schedule.mediaPositionNsAt(nowBase, req.startAtHostNs, req.positionMs, offset(), delayMs)
            val target = maxOf(req.positionMs * 1000, skipTo / 1000)
            if (target > 0) dec.seekTo(target)

            if (!loadNextChunk(anchorLayout = true)) return true
            sampleRate = dec.sampleRate   // effective rate after the first chunk

            track = buildTrack(sampleRate, channels)
            applyVolume()   // group × local before the first write
            track!!.play()
            Slog.i("Player", "$label start ${req.trackKey} S=${req.startAtHostNs} P=${req.positionMs} " +
                "sr=$sampleRate ch=$channels")

            val chunkFrames = maxOf(1, sampleRate / 100)        // ~10 ms
            val silence = ShortArray(chunkFrames * channels)

            // ---- 1) bootstrap: write silence until AudioTimestamp (stable over a window) is valid --
            val atmp = AudioTimestamp()
            val bootDeadline = System.nanoTime() + 2_000_000_000L
            var firstValidAt = 0L
            var tsReliable = false
            while (!cancelled) {
                if (!writeFrames(silence, 0, chunkFrames)) return false
                val have = track!!.getTimestamp(atmp) && atmp.framePosition > 0
                if (have) {
                    if (firstValidAt == 0L) firstValidAt = System.nanoTime()
                    // Require timestamps to stay valid for 200 ms before trusting them.
                    if (System.nanoTime() - firstValidAt >= 200_000_000L) { tsReliable = true; break }
                }
                if (System.nanoTime() > bootDeadline) { if (firstValidAt != 0L) { tsReliable = true; break }; break }
            }
            if (cancelled) return false

            // Without a usable AudioTimestamp, pair the raw playback head with the current time instead.
            fun readTimestamp(): Boolean {
                if (tsReliable) return track!!.getTimestamp(atmp)
                atmp.framePosition = track!!.playbackHeadPosition.toLong() and 0xFFFFFFFFL
                atmp.nanoTime = System.nanoTime(); return true
            }
            if (!tsReliable) Slog.w("Player", "$label no AudioTimestamp; falling back to playback head (less accurate)")

            // ---- 2) align: pad with silence or skip media until the write side hits the target frame ----
            var lastRead = 0L
            while (!cancelled) {
                if (System.nanoTime() - lastRead > 100_000_000L) { readTimestamp(); lastRead = System.nanoTime() }
                val atReadLag = (atmp.framePosition + (nextMedia - written)) - desiredFrame(atmp.nanoTime)
                if (atReadLag > 0) {           // still ahead of target: pad with silence
                    if (!writeFrames(silence, 0, minOf(atReadLag, chunkFrames.toLong()).toInt())) return false
                } else if (atReadLag < 0) {    // already past target: skip early media
                    if (!skipFrames(-atReadLag)) return true   // played everything already
                    break
                } else break
            }
            if (cancelled) return false
            Slog.d("Player", "$label aligned: written=$written nextMedia=$nextMedia")

            // ---- 3) steady loop: feed media, periodic drift measurement + correction ----------
            var lastTs = System.nanoTime(); var hardSince = 0
            // fine++ = duplicate the last frame (+1 write); fine-- = drop a frame (−1 write).
            var fineCarry = 0L    // + = duplicate frames still owed, − = drop frames still owed
            // Buffer for a block plus one duplicated frame.
            val dupBuf = ShortArray((chunkFrames + 1) * channels)
            while (!cancelled) {
                if (pcmPos >= pcmFrames) { if (!loadNextChunk(anchorLayout = false)) break }
                val n = minOf(chunkFrames, pcmFrames - pcmPos)
                val wrote = when {
                    fineCarry > 0 -> {                           // duplicate last frame (repeat)
                        System.arraycopy(pcm, pcmPos * channels, dupBuf, 0, n * channels)
                        System.arraycopy(pcm, (pcmPos + n - 1) * channels, dupBuf, n * channels, channels)
                        fineCarry--
                        writeFrames(dupBuf, 0, n + 1)
                    }
                    fineCarry < 0 && n > 1 -> {                  // drop the block's last frame
                        fineCarry++
                        writeFrames(pcm, pcmPos, n - 1)
                    }
                    else -> writeFrames(pcm, pcmPos, n)
                }
                if (!wrote) return false
                pcmPos += n; nextMedia += n

                val now = System.nanoTime()
                if (now - lastTs >= 250_000_000L) {              // re-measure ~4x/s
                    if (!readTimestamp()) { lastTs = now; continue }
                    val playLag = atmp.framePosition + (nextMedia - written)  // media frame playing at atmp.nanoTime
                    val errFrames = playLag - desiredFrame(atmp.nanoTime)     // + = ahead of target
                    lastErrorMs = errFrames * 1000.0 / sampleRate
                    when (val a = DriftPolicy.decide(errFrames, sampleRate)) {
                        DriftPolicy.Action.None -> { hardSince = 0; fineCarry = 0 }   // drop stale carry
                        is DriftPolicy.Action.Fine -> { fineCarry = a.frames; hardSince = 0 }
                        is DriftPolicy.Action.Hard -> {
                            hardSince++
                            if (hardSince < 2) { lastTs = now; continue }   // wait one settle window
                            hardSince = 0
                            Slog.i("Player", "$label hard re-sync: ${"%.1f".format(Locale.ROOT, lastErrorMs)} ms")
                            if (a.frames > 0) {            // positive → insert silence
                                if (!writeSilence(silence, a.frames, chunkFrames)) return false
                            } else {                       // negative → drop media frames
                                if (!skipFrames(-a.frames)) break
                            }
                            fineCarry = 0                  // fresh lock after a hard jump
                        }
                    }
                    lastTs = now
                }
            }
            if (cancelled) return false
            // Drain: wait up to 3 s for the playback head to reach the last written frame.
            val drainEnd = System.nanoTime() + 3_000_000_000L
            while (!cancelled && System.nanoTime() < drainEnd &&
                (track!!.playbackHeadPosition.toLong() and 0xFFFFFFFFL) < written) {
                Thread.sleep(20)
            }
            // Drained fully → natural end; bailed early via cancel → not an end.
            return !cancelled
        }

        /** Decode the next PCM chunk; with [anchorLayout], re-reads channel layout, sample rate and media frame. */
        private fun loadNextChunk(anchorLayout: Boolean): Boolean {
            if (eos) return false
            val chunk = dec.read() ?: run { eos = true; return false }
            if (anchorLayout) {
                channels = chunk.channels.coerceAtMost(2).coerceAtLeast(1)
                sampleRate = dec.sampleRate
                // Anchor the media frame count from the chunk's pts.
                nextMedia = (chunk.ptsUs * sampleRate / 1_000_000.0).roundToLong()
            }
            if (chunk.channels.coerceAtMost(2).coerceAtLeast(1) != channels) {
                throw IOException("channel layout changed mid-stream")
            }
            pcm = PcmDecoder.toMaxStereo(chunk.pcm, chunk.frames, chunk.channels)
            pcmFrames = chunk.frames; pcmPos = 0
            return true
        }

        /** Discard [frames] of media. False if the track ends. */
        private fun skipFrames(frames: Long): Boolean {
            var toSkip = frames
            if (toSkip > sampleRate * 5L) {
                // Long skip: seek the decoder instead; loadNextChunk re-anchors nextMedia from the landing pts.
                val targetFrame = nextMedia + toSkip
                dec.seekTo(1_000_000L * targetFrame / sampleRate)
                eos = false
                if (!loadNextChunk(anchorLayout = true)) return false
                toSkip = targetFrame - nextMedia
                // Landed past the target: make up the difference with silence.
                if (toSkip < 0) {
                    return writeSilence(ShortArray(sampleRate / 100 * channels), -toSkip, sampleRate / 100)
                }
            }
            while (toSkip > 0) {
                if (pcmPos >= pcmFrames) { if (!loadNextChunk(anchorLayout = false)) return false; continue }
                val n = minOf(toSkip, (pcmFrames - pcmPos).toLong()).toInt()
                pcmPos += n; nextMedia += n; toSkip -= n
            }
            return true
        }

        /**
         * Insert [frames] of silence (capped at 10 s), written [chunkFrames] at a time so that a
         * cancel is noticed between writes.
         */
        private fun writeSilence(silence: ShortArray, frames: Long, chunkFrames: Int): Boolean {
            var remaining = minOf(frames, sampleRate * 10L)
            while (remaining > 0) {
                val n = minOf(remaining, chunkFrames.toLong()).toInt()
                if (!writeFrames(silence, 0, n)) return false
                remaining -= n
            }
            return true
        }

        /** Write [frames] from [arr] at offset until all are queued. Returns false if cancelled/track dead. */
        private fun writeFrames(arr: ShortArray, offFrame: Int, frames: Int): Boolean {
            val t = track ?: return false
            var off = offFrame * channels; var rem = frames * channels
            while (rem > 0) {
                if (cancelled) return false
                val n = t.write(arr, off, rem, AudioTrack.WRITE_NON_BLOCKING)
                if (n < 0) throw IOException("AudioTrack.write error $n")
                off += n; rem -= n
                if (rem > 0) Thread.sleep(4)   // back-pressure without spinning
            }
            written += frames
            return true
        }

        @Suppress("DEPRECATION")
        private fun buildTrack(sr: Int, ch: Int): AudioTrack {
            val mask = if (ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minBuf = AudioTrack.getMinBufferSize(sr, mask, AudioFormat.ENCODING_PCM_16BIT)
            // Modest buffer (~100 ms) so corrections take effect quickly.
            val buf = maxOf(minBuf * 2, sr / 10 * ch * 2)
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sr)
                    .setChannelMask(mask).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(buf).build()
        }
    }

    /** A track armed to start. positionMs = media offset corresponding to startAtHostNs. */
    data class Request(val file: File, val trackKey: String, val startAtHostNs: Long, val positionMs: Long)

    companion object {
        /** True if a measured drift is inside the engine target (|err| < 10 ms). */
        fun withinTarget(errMs: Double): Boolean = abs(errMs) < 10.0
    }
}
